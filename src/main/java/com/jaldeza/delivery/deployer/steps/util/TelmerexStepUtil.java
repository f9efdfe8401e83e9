/*
 * Static helpers for deployer pipeline steps. They read step data to find where a package was
 * unpacked, build package file names, unwrap exception chains, and read stream or stored file
 * contents into strings.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.BooleanStepData;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Optional;
import java.util.stream.Collectors;

public class TelmerexStepUtil {

  private TelmerexStepUtil() {
  }

  public static boolean isInWait(final ProcessingContext context, final StepDataProvider provider) throws ProcessingException {
    Optional<BooleanStepData> packageInWaitSD = provider.findSingleStepData(context.getExecutionId(), "InWait", BooleanStepData.class);
    // If no "InWait" step data exists for the execution, the package counts as not waiting.
    return packageInWaitSD.isPresent() ? packageInWaitSD.get().getValue() : false;
  }

  /**
   * When the package is waiting, its path comes from the "WaitLocation" step data. Otherwise it
   * comes from "UnzipLocation", and that lookup is mandatory.
   */
  public static File getPackageUnzipLocation(final ProcessingContext context, final StepDataProvider provider) throws ProcessingException {
    String packageUnzipProperty = "UnzipLocation";
    if (isInWait(context, provider)) {
      packageUnzipProperty = "WaitLocation";
    }
    String packageLocation = provider.findMandatorySingleStepData(context.getExecutionId(), packageUnzipProperty,
                                                                  StringStepData.class).getValue();
    return new File(packageLocation);
  }

  public static String createPackageFileName(final ProcessingContext context) throws ProcessingException {
    try {
      return URIUtils.createFileSafeName(new TCMURI(context.getExecutionId())) + "." + context.getVerbs().iterator().next() + ".zip";
    } catch (final ParseException e) {
      throw new ProcessingException("Error creating package file name for execution id:" + context.getExecutionId(), e);
    }
  }

  /**
   * The method recursively unwraps this package's ProcessingException. For example,
   * ProcessingException(ProcessingException(IOException)) returns the IOException. A
   * non-ProcessingException, or one without a cause, is returned as is.
   */
  public static Throwable findOriginalCause(final Throwable exception) {
    if (exception != null && exception.getCause() != null && exception instanceof ProcessingException) {
      return findOriginalCause(exception.getCause());
    } else {
      return exception;
    }
  }

  public static String getRawContent(final InputStream inputStream) {
      // The reader uses the platform default charset, and try-with-resources closes the caller's
      // stream.
      try (BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream))) {
        // Lines are joined with the platform separator, so line endings become uniform and the
        // final newline is dropped.
        return buffer.lines().collect(Collectors.joining(System.lineSeparator()));
      } catch (IOException e) {
        throw new RuntimeException(new ProcessingException(e.getMessage(), e.getCause()));
      }
  }

  public static String getFileContent(final BinaryStorageBase binaryStorage, final Path location) {
    // The reader function's result is cast to byte[] and decoded as UTF-8, whatever the file's
    // real encoding.
    return new String((byte[])binaryStorage.fileReader().apply(location.toFile()), StandardCharsets.UTF_8);
  }

}

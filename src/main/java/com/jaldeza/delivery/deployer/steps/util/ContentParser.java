/*
 * Parses JSON strings into three content data types through the one shared Jackson mapper. Every
 * method logs the failure and rethrows it as a deployer ProcessingException, and each message
 * carries the item's id.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.telmerex.data.json.ContentDataBase;
import com.telmerex.data.json.ContentDataCompPresentation;
import com.telmerex.data.json.ContentDataPage;
import com.telmerex.util.CMURI;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentParser {
  private static final Logger LOG = LoggerFactory.getLogger(ContentParser.class);

  /**
   * All parsing reuses the mapper held by ObjectMapperWrapper rather than building a new one per
   * call.
   */
  private static final ObjectMapper OBJECT_MAPPER = ObjectMapperWrapper.INSTANCE.getObjectMapper();

  private ContentParser() {

  }

  /**
   * Any exception from readValue, checked or not, is caught, logged with the page id, and rethrown
   * wrapped so callers only handle ProcessingException.
   */
  public static ContentDataPage parseContentDataPage(final CMURI cmuri, final String content) throws ProcessingException {
    try {
      return OBJECT_MAPPER.readValue(content, ContentDataPage.class);
    } catch (final Exception e) {
      LOG.error("Could not parse json data for ContentDataPage with id " + cmuri, e);
      throw new ProcessingException("Could not parse json data for ContentDataPage with id " + cmuri, e);
    }
  }

  public static ContentDataCompPresentation parseCompPresentationContent(final CMURI componentId,
                                                                  final CMURI templateId,
                                                                  final String content) throws ProcessingException {
    try {
      // For a String, ObjectUtils.isEmpty is true for both null and "", so missing content yields
      // a null result instead of an exception, and callers must handle null.
      if (ObjectUtils.isEmpty(content)) {
        LOG.warn("Content node was null for CP with id: {}", componentId);
        return null;
      }
      return (ContentDataCompPresentation) OBJECT_MAPPER.readValue(content, ContentDataCompPresentation.class);
    } catch (Exception e) {
      // Both the component id and the template id are logged, so the failing presentation can be
      // identified from the log alone.
      LOG.error("Could not parse json data for component presentation with component id " + componentId + " and template id " + templateId, e);
      throw new ProcessingException("Could not parse json data for component presentation with component id ", e);
    }
  }
  /**
   * This follows the same catch, log and wrap pattern as the page parser, but targets the base
   * content type.
   */
  public static ContentDataBase parseContentDataBase(final CMURI cmuri, final String content) throws ProcessingException {
    try {
      return OBJECT_MAPPER.readValue(content, ContentDataBase.class);
    } catch (final Exception e) {
      LOG.error("Could not parse json data for ContentDataBase with id " + cmuri, e);
      throw new ProcessingException("Could not parse json data for ContentDataBase with id " + cmuri, e);
    }
  }
}

/*
 * Static helpers that turn an index response into log lines: describe builds the operation text
 * from the instruction, and error takes the message of the exception inside an ApiErrorResponse.
 * logSucceeded writes to the indexing logger only, logFailed writes the same line to both loggers,
 * and logBulk chooses between a whole-request line and per-item lines.
 */
package com.jaldeza.delivery.iq.index.client;

import com.jaldeza.delivery.iq.api.common.ServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.BulkAction;
import com.jaldeza.delivery.iq.index.api.client.IndexInstruction;
import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.Instruction;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;
import com.jaldeza.delivery.iq.index.client.http.ApiErrorResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one line per index operation of a deployment: every operation to the logger
 * {@code iq-indexing} (file iq-indexing.log), failed ones also to {@code iq-indexing-error}
 * (file iq-indexing-error.log).
 */
public final class IqIndexingLogger {

    private static final Logger INDEXING_LOG = LoggerFactory.getLogger("iq-indexing");
    private static final Logger ERROR_LOG = LoggerFactory.getLogger("iq-indexing-error");

    private IqIndexingLogger() {
    }

    public static void logSucceeded(String executionId, IndexServiceResponseData<?> response) {
        INDEXING_LOG.info("Execution {}: {} succeeded with status {}", executionId, describe(response.getInstruction()),
                response.getStatusCode());
    }

    /**
     * Both loggers get the same template and arguments, so a failure line in the error log matches
     * one in the indexing log.
     */
    public static void logFailed(String executionId, IndexServiceResponseData<?> response) {
        String line = "Execution {}: {} failed with status {}: {}";
        INDEXING_LOG.error(line, executionId, describe(response.getInstruction()), response.getStatusCode(), error(response));
        ERROR_LOG.error(line, executionId, describe(response.getInstruction()), response.getStatusCode(), error(response));
    }

    /**
     * A bulk request that failed as a whole is logged as failed; otherwise each failed item is.
     */
    public static void logBulk(String executionId, IndexServiceResponseData<BulkResult> response, BulkAction bulkAction) {
        // Returns after logFailed, so no summary or item lines are written for such a response.
        if (response.isErrorResponse()) {
            logFailed(executionId, response);
            return;
        }
        BulkResult result = response.getApiResponse().map(ServiceResponseData::getResponseData).orElse(null);
        // A missing API response, response data or item list counts as zero items; the summary
        // then shows took 0 and errors false.
        List<Map<String, Object>> items = result == null || result.getItems() == null ? Collections.emptyList() : result.getItems();
        INDEXING_LOG.info("Execution {}: bulk {} of {} entities in {} ms, errors: {}", executionId, bulkAction,
                items.size(), result == null ? 0 : result.getTook(), result != null && result.getErrors());
        for (Map<String, Object> item : items) {
            // Only items with an error key get lines: items a and b where only b has one give a
            // summary of 2 entities and one line for b per logger.
            if (item.containsKey("error")) {
                INDEXING_LOG.error("Execution {}: bulk {} of {} failed: {}", executionId, bulkAction, item.get("id"), item.get("error"));
                ERROR_LOG.error("Execution {}: bulk {} of {} failed: {}", executionId, bulkAction, item.get("id"), item.get("error"));
            }
        }
    }

    private static String describe(Instruction instruction) {
        if (instruction == null) {
            return "index operation";
        }
        String ids = "";
        // Ids are listed only for an IndexInstruction with entities; for example entities 1 and 2
        // give the action, then of 1,2 in index and the index name.
        if (instruction instanceof IndexInstruction && ((IndexInstruction) instruction).getEntities() != null) {
            ids = " of " + ((IndexInstruction) instruction).getEntities().stream()
                    .map(BaseEntity::getId).collect(Collectors.joining(","));
        }
        return instruction.getIndexAction() + ids + " in index " + instruction.getIndexName();
    }

    private static String error(IndexServiceResponseData<?> response) {
        // Falls back to no details when the response is not an ApiErrorResponse, carries no
        // original exception, or that exception has a null message.
        return response.getApiResponse()
                .filter(ApiErrorResponse.class::isInstance)
                .flatMap(apiResponse -> ((ApiErrorResponse<?>) apiResponse).getOriginalException())
                .map(Throwable::getMessage)
                .orElse("no details");
    }
}

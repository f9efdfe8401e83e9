package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

/**
 * Class containing utility methods to manage {@link StepData} keys.
 * Keys may need to be related between steps in a pipeline for certain types of related pipeline steps, for instance
 * 'prepare' and 'cleanup'. The key for the 'cleanup' step may have to reference the same key as the prepare step had
 * written. Such a key is provided by StepDataKeyUtil functions.
 * This class is final and its constructor is private so it cannot be instantiated.
 */
public final class StepDataKeyUtil {

    /*
    Private constructor prevents this class from being instantiated.
     */
    private StepDataKeyUtil() {
        //Prevent instantiation
    }

    /**
     * Produces the transaction location key for this step.
     * It must mean the same thing to cleanup/rollback steps from internal steps.
     *
     * @return the transaction location key for this step
     */
    public static String createTransactionLocationKeyForStep(String stepId) {
        // For example, stepId "prepare" gives "TransactionLog_prepare". Prepare and cleanup steps
        // must pass the same stepId to reach the same entry. A null stepId gives
        // "TransactionLog_null".
        return StepDataConstants.TRANSACTION_LOG + "_" + stepId;
    }

    /**
     * Produces the key of the content data of a page, read back by the pre-commit step.
     *
     * @return e.g. "PageContentData_10" for page item id 10
     */
    public static String createStepDataKeyForPage(int itemId) {
        return "PageContentData_" + itemId;
    }

    /**
     * Produces the key of the content data of a component, read back by the pre-commit step.
     *
     * @return e.g. "ComponentData_20" for component item id 20
     */
    public static String createStepDataKeyForComponent(int itemId) {
        return "ComponentData_" + itemId;
    }

    /**
     * Produces the key of the content data of a component presentation (by its component item id),
     * read back by the pre-commit step.
     *
     * @return e.g. "ComponentPresentationData_20" for component item id 20
     */
    public static String createStepDataKeyForCompPresentation(int componentItemId) {
        return "ComponentPresentationData_" + componentItemId;
    }
}

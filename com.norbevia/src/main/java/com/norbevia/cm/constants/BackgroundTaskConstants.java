/*
 * Names the attributes and elements of background-task and queue configuration and defines the
 * integer statuses of queue items; the class holds only constants and has no behaviour.
 */
package com.norbevia.cm.constants;

/**
 * <p>String constants used for background task processing.</p>
 */
public class BackgroundTaskConstants {

    /**
     * Task attribute names; ATTR_QUEUE_NAME and ATTR_STEP_NAME below hold the same name string as
     * ATTR_NAME, so a value alone cannot tell which constant it came from.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_TASK_HANDLER = "taskHandler";
    public static final String ATTR_TASK_ACTION = "taskAction";
    public static final String ATTR_REPORT_HANDLER = "reportHandler";
    public static final String ATTR_TRANSACTION_MANAGER = "transactionManager";
    public static final String ATTR_TASK_RUN_TYPE = "runType";
    public static final String ATTR_RESTART_IN_MINUTES = "restartInMinutes";
    public static final String ATTR_DEFAULT_THREADS = "defaultThreads";
    public static final String ATTR_TIMEOUT = "timeout";
    public static final String ATTR_METRICS_HANDLER = "metricsHandler";
    public static final String ATTR_EXPLICIT_START_ONLY = "explicitStartOnly";

    /**
     * Child element names of a task definition, covering run options, report output formats,
     * blackout and execution periods, and thread counts.
     */
    public static final String ELEMENT_TASK_RUN_OPTIONS = "runOptions";
    public static final String ELEMENT_REPORT_HANDLER_OPTIONS = "reportHandlerOptions";
    public static final String ELEMENT_QUEUE_NAME = "queueName";
    public static final String ELEMENT_OUTPUT_FORMATS = "outputFormats";
    public static final String ELEMENT_OUTPUT_FORMAT = "outputFormat";
    public static final String ELEMENT_BLACKOUT_PERIODS = "blackoutPeriods";
    public static final String ELEMENT_BLACKOUT_PERIOD = "blackoutPeriod";
    public static final String ELEMENT_START_TIME = "startTime";
    public static final String ELEMENT_STOP_TIME = "stopTime";
    public static final String ELEMENT_HOUR = "hour";
    public static final String ELEMENT_MINUTE = "minute";
    public static final String ELEMENT_DAYS = "days";
    public static final String ELEMENT_DAY = "day";
    public static final String ELEMENT_THREAD_POOL_SIZE = "threadPoolSize";
    public static final String ELEMENT_EXECUTION_PERIODS = "executionPeriods";
    public static final String ELEMENT_EXECUTION_PERIOD = "executionPeriod";
    public static final String ELEMENT_THREADS = "threads";
    /**
     * Queue item statuses are the distinct ints 0 through 3, so any status can be tested by plain
     * equality, and renumbering one changes what every comparison against it means.
     */
    public static final int QITEM_STATUS_UNASSIGNED = 0;  // unassigned
    public static final int QITEM_STATUS_AVAILABLE = 1;  // available
    public static final int QITEM_STATUS_HOLD = 2;  // hold
    public static final int QITEM_STATUS_FAILED = 3;  // fail
    /**
     * Element names of the queue manager document, rooted at queueManager, holding queue
     * definitions and workflow definitions made of steps.
     */
    public static final String ELEMENT_ROOT = "queueManager";
    public static final String ELEMENT_QUEUE_DEFINITIONS = "queueDefinitions";
    public static final String ELEMENT_QUEUE = "queue";
    public static final String ELEMENT_WORKFLOW_DEFINITIONS = "workflowDefinitions";
    public static final String ELEMENT_WORKFLOW = "workflow";
    public static final String ELEMENT_STEPS = "steps";
    public static final String ELEMENT_STEP = "step";
    public static final String ELEMENT_QUEUE_DEFINITION_PARAMETERS = "definitionParameters";
    /**
     * Attributes of queue and step elements; a step carries its own queue attribute and step
     * number alongside a name that shares its string with the queue name.
     */
    public static final String ATTR_QUEUE_NAME = "name";
    public static final String ATTR_QUEUE_TABLE = "table";
    public static final String ATTR_QUEUE_CLASS = "class";
    public static final String ATTR_QUEUE_BLOCKING_IN_DB_QUEUE = "blockingInDBQueue";
    public static final String ATTR_QUEUE_BLOCKING_TIMEOUT = "blockingTimeout";
    public static final String ATTR_STEP_NAME = "name";
    public static final String ATTR_STEP_QUEUE = "queue";
    public static final String ATTR_STEP_NUMBER = "stepNumber";
}

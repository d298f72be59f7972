package nz.org.calmetix.myworldvision.util

/**
 * Implement one abstract method for runnable interface.
 */
abstract class RunnableAdapter : Runnable {
    /**
     * Execution result.
     */
    var result: Any? = null
}

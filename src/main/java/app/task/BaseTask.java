package app.task;

/**
 * A unit of work given its arguments up front; {@link #run} does it.
 */
public abstract class BaseTask {

    protected final Object[] args;

    public BaseTask(Object[] args) {
        this.args = args;
    }

    public abstract Object run(Object[] args);
}

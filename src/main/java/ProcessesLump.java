public abstract class ProcessesLump
{
    private Object result;
    
    /**
     * Progress is set to 1 before the worker starts so the progress poller doesn't read 0 and
     * close at once. exec's thread resets it to 0 when finished. result holds exec's value only if
     * showProgressBar waits for that.
     */
    public Object runOperations()
    {
        if (!precompute()) {
            return null;
        }
        Paint.getProgress().getSetCurrentProgress(1);
        int total = estimateProgress();
        Thread t = new Thread( new Runnable() {
            public void run()
            {
                result = exec();
                Paint.getProgress().getSetCurrentProgress(0);
            }
        });
        t.start();
        Dialogs.showProgressBar(Paint.getProgress(), total);
        return result;
    }
    
    //does any pre processing needed before the operations run
    //should get inputs from user if needed and return false if not complete
    abstract protected boolean precompute();
    abstract protected int estimateProgress();
    abstract protected Object exec();
}

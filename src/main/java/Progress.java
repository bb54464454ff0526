public class Progress implements Progressable
{
    private int currentProgress;
    
    public Progress()
    {
        currentProgress = 0;
    }
    
    //pass -1 to make no changes, or else set the new progress; returns the current progress
    public synchronized int getSetCurrentProgress(int prog)
    {
        if (prog > -1) {
            currentProgress = prog;
        }
        return currentProgress;
    }
}

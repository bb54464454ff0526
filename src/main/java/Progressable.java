/**
 * Shared progress counter; ProgressFrame polls it with -1 and closes on 0.
 */
public interface Progressable {
    int getSetCurrentProgress(int prog);
}

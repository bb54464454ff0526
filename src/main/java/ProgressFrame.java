/*
 * Modal dialog that shows a progress bar from 0 to total and closes itself once the shared
 * Progressable reads 0. A background thread polls the value every 100 ms without changing it. The
 * constructor blocks in setVisible until that thread disposes the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressFrame extends JDialog
{
    JProgressBar bar;
    Progressable utils;
    
    public ProgressFrame(Frame f, Progressable p, int total)
    {
        super(f, "Progress", true);
        // The range is 0 to total.
        getContentPane().add(bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, total));
        getContentPane().add(new JPanel(), BorderLayout.NORTH);
        getContentPane().add(new JPanel(), BorderLayout.SOUTH);
        getContentPane().add(new JPanel(), BorderLayout.EAST);
        getContentPane().add(new JPanel(), BorderLayout.WEST);
        setResizable(false);
        utils = p;
        Thread t = new Thread( new Runnable() {
            public void run()
            {
                int count;
                // Passing -1 reads without writing, and a value of 0 ends the polling, so the work
                // must set a nonzero value before this loop starts.
                while ((count = utils.getSetCurrentProgress(-1)) != 0) {
                    bar.setValue(count);
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception e) {}
                }
                dispose();
            }
        });
        t.start();
        pack();
        setLocation( (f.getWidth() - getWidth()) / 2, (f.getHeight() - getHeight()) / 2);
        setVisible(true);
    }
}

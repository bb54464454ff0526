/*
 * Shows an image in a dialog with four draggable corner handles, and builds a mosaic by mapping
 * four points chosen on a second image onto those handles. The nested RegionPanel draws the image
 * and the handles and does the mouse hit-testing. The outer panel owns the handle array and the
 * shared drag field, so mouse presses and the arrow-key bindings both move the same selected
 * handle. Toolbar buttons all go through actionPerformed: one opens the source image in a separate
 * WarpSourcePanel dialog, another combines source and target through Paint.createMosaic, and OK or
 * Cancel close both dialogs, with hitOK recording which was pressed.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

class MosaicTargetPanel extends ImagePanel implements ActionListener {
    private Laf icApp;
    private JDialog frame;
    /**
     * The source dialog and its panel stay null until an image is added, and are set back to null
     * when that dialog's window is closed.
     */
    JDialog mosaicSourceFrame;
    WarpSourcePanel mosaicSource;

    /**
     * Four target handles; their index order must match the source panel's path, because the
     * mosaic pairs the two paths by position.
     */
    private SelectorPoint[] path;
    /**
     * The handle currently selected for moving, shared by the mouse handlers in RegionPanel and
     * the arrow-key actions; null when nothing is selected.
     */
    SelectorPoint drag;
    private RegionPanel rp;
    private LayoutManager bLayout;
    private XYPair rc1;
    private XYPair rc2;
    private XYPair rc3;
    private XYPair rc4;
    private boolean[] features;
    /**
     * Set only when OK is pressed, so after the dialog is disposed a caller can tell OK apart from
     * Cancel or closing the window.
     */
    public boolean hitOK = false;

    private static class RegionPanel extends ImagePanel {
        final MosaicTargetPanel owner;

        RegionPanel(MosaicTargetPanel panel) {
            owner = panel;
        }

        /**
         * Clears the previous selection first, then selects the first handle whose hit test
         * contains the press point. A press on empty image therefore leaves nothing selected, and
         * overlapping handles resolve to the lowest index.
         */
        public void mousePressed(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            if (owner.drag != null) {
                owner.drag.selected = false;
                owner.drag = null;
            }
            for (int i = 0; i < owner.path.length; i++) {
                if (owner.path[i].hitTest(x, y)) {
                    owner.drag = owner.path[i];
                    owner.drag.selected = true;
                    break;
                }
            }
            repaint();
        }

        /**
         * Shows a hand cursor while the pointer is over any handle and the default cursor
         * elsewhere.
         */
        public void mouseMoved(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            for (int i = 0; i < owner.path.length; i++) {
                if (owner.path[i].hitTest(x, y)) {
                    setCursor(new Cursor(Cursor.HAND_CURSOR));
                    return;
                }
            }
            setCursor(Cursor.getDefaultCursor());
        }

        /**
         * Moves the selected handle's center to the pointer in RegionPanel coordinates; with
         * nothing selected, dragging does nothing.
         */
        public void mouseDragged(MouseEvent e) {
            if (owner.drag == null) {
                return;
            }
            owner.drag.center.x = e.getX();
            owner.drag.center.y = e.getY();
            repaint();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // path is assigned only after rp has been created and added, so it can still be null
            // when painting runs.
            for (int i = 0; owner.path != null && i < owner.path.length; i++) {
                owner.path[i].paint(g);
            }
        }
    }

    public MosaicTargetPanel(BufferedImage bim, Laf icApp, JDialog frame) {
        this.icApp = icApp;
        this.frame = frame;

        // The bindings use the map for the focused component, so the arrow keys work only while
        // this panel has focus. That is why every button is made non-focusable and grabFocus is
        // called after a mosaic.
        InputMap im = getInputMap();
        ActionMap am = getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "down");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "up");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), "left");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), "right");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");

        // Each arrow action nudges the selected handle by one pixel, with y growing downward; with
        // nothing selected the key is ignored.
        am.put("down",
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (drag == null) {
                        return;
                    }
                    drag.center.y++;
                    repaint();
                }
            }
        );
        am.put("up",
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (drag == null) {
                        return;
                    }
                    drag.center.y--;
                    repaint();
                }
            }
        );
        am.put("left",
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (drag == null) {
                        return;
                    }
                    drag.center.x--;
                    repaint();
                }
            }
        );
        am.put("right",
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (drag == null) {
                        return;
                    }
                    drag.center.x++;
                    repaint();
                }
            }
        );

        setLayout(bLayout = new BorderLayout());
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        add(tb, BorderLayout.NORTH);

        JButton b = new JButton("Add Image To Mosaic");
        b.setFocusable(false);
        b.addActionListener(this);
        tb.add(b);
        b = new JButton("Do Mosaic");
        b.setFocusable(false);
        b.addActionListener(this);
        tb.add(b);

        tb = new JToolBar();
        tb.setFloatable(false);
        add(tb, BorderLayout.SOUTH);

        b = new JButton("OK");
        b.setFocusable(false);
        b.addActionListener(this);
        tb.add(b);
        b = new JButton("Cancel");
        b.setFocusable(false);
        b.addActionListener(this);
        tb.add(b);

        rp = new RegionPanel(this);
        rp.setImage(bim);
        add(rp);

        // Handles start just inside the image corners, built from 3 and the image size minus 4, in
        // the order blue, red, green, yellow. rp must already hold bim so that getImageWidth and
        // getImageHeight return its size.
        path = new SelectorPoint[] {
            new SelectorPoint(3, 3, 3, Color.BLUE),
            new SelectorPoint(3, 3, rp.getImageHeight() - 4, Color.RED),
            new SelectorPoint(3, rp.getImageWidth() - 4, 3, Color.GREEN),
            new SelectorPoint(3, rp.getImageWidth() - 4, rp.getImageHeight() - 4, Color.YELLOW)
        };
    }

    /**
     * Returns null until rp is created near the end of the constructor; after that it returns the
     * displayed image, which after Do Mosaic is the mosaic result.
     */
    public BufferedImage getImage() {
        if (rp == null) {
            return null;
        }
        return rp.getImage();
    }

    /**
     * The image accessors forward to rp, because rp, not this panel, holds the displayed image.
     */
    public boolean setImage(String fileName) {
        return rp.setImage(fileName);
    }
    
    public void setImage(BufferedImage bimg) {
    	rp.setImage(bimg);
    }
    
    public void paintImage(BufferedImage b, int x, int y)
    {
    	rp.paintImage(b,x,y);
    }
    
    public BufferedImage copyImage()
    {
    	return rp.copyImage();
    }

    public int getImageWidth() {
        return rp.getImageWidth();
    }

    public int getImageHeight() {
        return rp.getImageHeight();
    }

    /**
     * Dispatches on the button text, so these strings must match the labels set in the
     * constructor.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Add Image To Mosaic")) {
            int returnValue = icApp.fileChooser.showOpenDialog(icApp);
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                String fileName = icApp.fileChooser.getSelectedFile().getAbsolutePath();
                // Any earlier source dialog is disposed first, so only one source is open at a
                // time.
                if (mosaicSourceFrame != null) {
                    mosaicSourceFrame.dispose();
                }
                mosaicSource = new WarpSourcePanel(fileName, icApp);
                mosaicSourceFrame = new JDialog(frame, fileName);
                mosaicSourceFrame.setContentPane(mosaicSource);
                mosaicSourceFrame.pack();

                // Centers the source dialog over the main window by offsetting it by half of each
                // size difference.
                mosaicSourceFrame.setLocation(icApp.getX() + (icApp.getWidth() - mosaicSourceFrame.getWidth()) / 2,
                                              icApp.getY() + (icApp.getHeight() - mosaicSourceFrame.getHeight()) / 2);
                mosaicSourceFrame.setVisible(true);
                // Clearing both fields on close makes a later Do Mosaic press do nothing.
                mosaicSourceFrame.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            mosaicSource = null;
                            mosaicSourceFrame = null;
                        }
                });
            }
        } else if (e.getActionCommand().equals("OK")) {
            if (mosaicSourceFrame != null) {
                mosaicSourceFrame.dispose();
            }
            hitOK = true;
            frame.dispose();
        } else if (e.getActionCommand().equals("Cancel")) {
            if (mosaicSourceFrame != null) {
                mosaicSourceFrame.dispose();
            }
            frame.dispose();
        } else if (mosaicSource != null) {
            SelectorPoint[] sPath = mosaicSource.getPath();
            // A null result means the features dialog was cancelled, and the image is left
            // unchanged.
            features = Dialogs.showFeaturesDialog(true);
            if (features == null) {
                return;
            }
            
            // Source point i is paired with target handle i, so both paths must list the corners
            // in the same order; the result replaces the displayed image.
            rp.setImage(Paint.createMosaic(mosaicSource.getImage(), rp.getImage(), sPath[0].center, sPath[1].center,
                                           sPath[2].center, sPath[3].center, path[0].center, path[1].center,
                                           path[2].center, path[3].center, features));
            // Repacks in case the result has a different size, then takes focus back so the arrow
            // keys work again.
            frame.pack();
            grabFocus();
        }
    }

    /**
     * Forwards the state to rp as well as to this panel, because rp is the one that receives the
     * mouse events.
     */
    public void setState(int state) {
        super.setState(state);
        rp.setState(state);
    }

    public BufferedImage getSelection() {
        return rp.getSelection();
    }
}

/*
 * Main window of a Swing image editor, with a desktop pane that holds one internal frame per open
 * image, a vertical tool bar that picks the editing tool, and a menu bar for file, edit,
 * transform, tool and help actions. Most menu actions find their target through the desktop's
 * selected frame and work on its ImagePanel, using the selection when there is one and the whole
 * image otherwise. Results are drawn back into the panel or shown in new frames made by
 * createInternalFrame. The active flag, switched by setActive around dialogs and long operations,
 * disables the menus and makes the shortcut listeners that check it do nothing. openImages lets a
 * tool change reach every panel, and images move between panels through the system clipboard,
 * whose listeners are told of each image set here.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame that owns the desktop, the list of open image frames, the current tool state and the
 * static cursor table; the constructor also hands itself to Dialogs before the tool bar and menus
 * are built.
 */
public class Laf extends JFrame {
  /**
   * One chooser serves both Open Image and Save as, so it keeps its current directory and filter
   * between the two.
   */
  JFileChooser fileChooser;
  /**
   * Every menu action locates its image through getSelectedFrame on this pane, so only the focused
   * internal frame is ever edited.
   */
  JDesktopPane desktop;

  /**
   * False while a dialog or operation is running; the menu bar is then disabled, and listeners
   * that test this flag return at once, which also covers keyboard shortcuts that reach them
   * through KeyBoardManager rather than the menus.
   */
  boolean active = true;
  // image state (specific for incomplete edit operations that require additional input)
  // This state is non-modal (that is, states can be swithed while an operation is running)

  // vector containing the opened images for easy access after changing states while an operation is running.
  Vector openImages = new Vector();
  /**
   * The tool bar sets POINTER, SELECT or SCISSOR. Panels in state MISC are asked to finish before a
   * switch.
   */
  private int state = ImagePanel.POINTER;

  // clipboard handling
  Vector clipBoardListeners;
  
  /**
   * Filled by the constructor under the keys "default", "crosshair", "hand", "scissors" and
   * "dropper"; being static, getCursor returns null for any key until a Laf has been built.
   */
  private static Hashtable cursors = new Hashtable();

  // main GUI
  public Laf() {
    super("Laf");
    // intialize file operation
    fileChooser = new JFileChooser();
    // The same filter limits the files listed both when opening and when saving.
    fileChooser.setFileFilter(new ImageFileFilter());

    // build GUI
    int inset = 50;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window sits 50 pixels in from every screen edge; on a 1920x1080 screen it is placed at
    // (50,50) with size 1820x980.
    setBounds(inset, inset, screenSize.width - inset * 2, screenSize.height - inset * 2);

    desktop = new JDesktopPane(); // a specialized layered pane
    
    // Dialogs needs this reference before any menu action can open a dialog, so it is set before
    // the menus are created.
    Dialogs.icApp = this;

    // build content pane
    JPanel panel = new JPanel();
    // Tool bar on the left, desktop filling the rest of the window.
    panel.setLayout(new BorderLayout());
    panel.add(createToolBar(), BorderLayout.WEST);
    panel.add(desktop, BorderLayout.CENTER);
    setContentPane(panel);

    // build menu
    setJMenuBar(createMenuBar());

    // Listeners can only be registered after this line, so panels must not call
    // addClipBoardListener while the menus are being built.
    clipBoardListeners = new Vector();
    
    // keyboard listening
    addKeyListener(KeyBoardManager.getKeyBoardManager());
    // The key manager is attached to the frame, the desktop and later to each internal frame, so
    // shortcuts reach it wherever focus is; the actions it runs are registered in createMenuBar.
    desktop.addKeyListener(KeyBoardManager.getKeyBoardManager());
    
    // cursors
    cursors.put("default", Cursor.getDefaultCursor());
    cursors.put("crosshair", new Cursor(Cursor.CROSSHAIR_CURSOR));
    cursors.put("hand", new Cursor(Cursor.HAND_CURSOR));
    // scissor cursor, centered on the best cursor size; falls back to the crosshair
    BufferedImage cursorImage = ImageLoader.loadImage("scissor-cursor.gif");
    // d stays null when the image failed to load; the null test comes first in the next condition,
    // so d is never read in that case.
    Dimension d = null;
    if (cursorImage != null)
            d = Toolkit.getDefaultToolkit().getBestCursorSize(cursorImage.getWidth(),cursorImage.getHeight());
    // Falls back to the crosshair when the image is missing or the platform's best cursor size is
    // smaller than it, for example a 32x32 image with a best size of 16x16; a best size of 0x0
    // falls back the same way.
    if (cursorImage == null || !(d.width >= cursorImage.getWidth() && d.height >= cursorImage.getHeight())) {
            cursors.put("scissors", cursors.get("crosshair"));
    }
    else {
        // The image is centred on a transparent canvas of the best cursor size, because custom
        // cursors are made at that size; a 24x24 image on a 32x32 canvas is drawn at offset (4,4).
        BufferedImage converted = new BufferedImage(d.width,d.height,BufferedImage.TYPE_INT_ARGB);
        Graphics g2 = converted.createGraphics();
        g2.drawImage(cursorImage,(d.width-cursorImage.getWidth())/2,(d.height-cursorImage.getHeight())/2, null);

        // The hotspot is the canvas centre, (16,16) on a 32x32 canvas, so the scissor cut point is
        // in the middle of the icon.
        Cursor cursor = 
            Toolkit.getDefaultToolkit().createCustomCursor
                    (converted,new Point(d.width/2, d.height/2), "scissors");
        cursors.put("scissors", cursor);
    }
    // color picker cursor, hotspot at its lower left corner; falls back to the default cursor
    cursorImage = ImageLoader.loadImage("dropper-cursor.gif");
    // d is reused from the scissor block; it is always reassigned here before the next condition
    // reads it, unless the image is null and short-circuiting skips it.
    if (cursorImage != null)
            d = Toolkit.getDefaultToolkit().getBestCursorSize(cursorImage.getWidth(),cursorImage.getHeight());
    // Without a usable dropper image the plain default cursor is used, not the crosshair.
    if (cursorImage == null || !(d.width >= cursorImage.getWidth() && d.height >= cursorImage.getHeight())) {
      cursors.put("dropper", cursors.get("default"));
    }
    else {
        BufferedImage converted = new BufferedImage(d.width,d.height,BufferedImage.TYPE_INT_ARGB);
        Graphics g2 = converted.createGraphics();
        g2.drawImage(cursorImage,(d.width-cursorImage.getWidth())/2,(d.height-cursorImage.getHeight())/2, null);

        // The hotspot is the bottom-left pixel of the drawn image: x is its left offset and y is
        // its top offset plus height minus one; a 24x24 image on a 32x32 canvas gives (4,27).
        Cursor cursor = 
            Toolkit.getDefaultToolkit().createCustomCursor
                    (converted,new Point((d.width-cursorImage.getWidth())/2, 
                                (d.height-cursorImage.getHeight())/2+cursorImage.getHeight()-1), "dropper");
        cursors.put("dropper", cursor);
    }
  }

  /**
   * Each keyed action is registered twice: as the menu item's listener and as a KeyBoardManager
   * hit listener for the same key string. The accelerator is set as well, so one key press can
   * reach the action by more than one path.
   */
  private JMenuBar createMenuBar() {
    JMenuBar menuBar = new JMenuBar();
    // The menu bar takes no focus, so key events stay with the frames and desktop that carry the
    // key manager.
    menuBar.setFocusable(false);
    JMenu menu = new JMenu("File");
    JMenuItem menuItem = new JMenuItem("New Image");
    // The proposed size is taken from the clipboard image, or 0x0 when the clipboard holds no
    // image; for a 640x480 clipboard image the dialog opens with 640 and 480.
    ActionListener listener = new ActionListener() {
      // the proposed size of a new image is that of the clipboard image, if any
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        int w = 0;
        int h = 0;
        BufferedImage clip;
        if ((clip = getClipboard()) != null) {
          w = clip.getWidth();
          h = clip.getHeight();
        }
        // The app is marked inactive while the modal size dialog is up, so shortcuts are ignored;
        // a null result means the dialog was cancelled and nothing is created.
        setActive(false);
        Dimension d = Dialogs.showSizeInputDialog(w,h);
        setActive(true);
        if (d != null)
          createInternalFrame("Untitled", new ImagePanel(new BufferedImage(d.width, d.height,
              BufferedImage.TYPE_INT_ARGB)), null, true);
      }
    };
    menuItem.addActionListener(listener);
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl n", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('N'), ActionEvent.CTRL_MASK));
    menu.add(menuItem);
    menuItem = new JMenuItem("Open Image");
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        setActive(false);
        int returnValue = fileChooser.showOpenDialog(Laf.this); // filechooser.open
        setActive(true);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
          String fileName = fileChooser.getSelectedFile().getAbsolutePath();
          // If the ImagePanel could not load the file, createInternalFrame returns null and no
          // frame appears.
          createInternalFrame(fileName, new ImagePanel(fileName), null, true);
        }
      }
    };
    menuItem.addActionListener(listener);
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl o", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('O'), ActionEvent.CTRL_MASK));
    menu.add(menuItem);
    menu.addSeparator();
    menuItem = new JMenuItem("Save as");
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        // instanceof is false for null as well, so having no selected frame also ends the action
        // here.
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame icif = (ICInternalFrame) desktop.getSelectedFrame();
        if (icif == null) return;
        BufferedImage im = ((ImagePanel) icif.getContentPane()).getImage();
        if (im == null) return;

        // save image to disk
        // open filechooser -> ask some values -> write buffered image to disk
        setActive(false);
        // The open dialog is reused for saving by relabelling its approve button, which is set
        // back to "Open" once the dialog returns, whatever the user chose.
        fileChooser.setApproveButtonText("Save");
        setActive(true);
        int returnValue = fileChooser.showOpenDialog(Laf.this); // filechooser.open
        fileChooser.setApproveButtonText("Open");
        if (returnValue == JFileChooser.APPROVE_OPTION) {
          String fileName = fileChooser.getSelectedFile().getAbsolutePath();
          try {
            File f = new File(fileName);
            // Only names ending in .png, in any case, are accepted: "Photo.PNG" passes,
            // "photo.jpg" is refused.
            if (!(f.getName().toLowerCase().matches(".*\\.png$"))) {
              JOptionPane
                  .showMessageDialog(desktop, "Only the png file type is supported.");
              return;
            }
            // After the check above, the last dot is the one before "png", so index 0 means there
            // is no base name, as in ".png"; "a.b.png" has its last dot at 3 and passes.
            if (f.getName().lastIndexOf(".") == 0) {
              JOptionPane.showMessageDialog(desktop,
                  "You have to specify a file name as in blah.png.");
              return;
            }
            // check file existence
            if (f.exists()) {// file exists
              int opt = JOptionPane.showConfirmDialog(desktop,
                  "A file exists with this name. Do you want to overwrite it?");
              // Only OK proceeds; No, Cancel or closing the dialog keeps the existing file.
              if (opt != JOptionPane.OK_OPTION)
                return;
            }
            // The full image is written, not the selection; any IOException from the check or the
            // write ends in the single error message below.
            ImageIO.write(im, "png", f);
          } catch (IOException ex) {
            JOptionPane.showMessageDialog(desktop, "Couldn't save the file.");
          }
        }
      }
    };
    menuItem.addActionListener(listener);
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl s", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('S'), ActionEvent.CTRL_MASK));
    menu.add(menuItem);
    menu.addSeparator();
    menuItem = new JMenuItem("Quit");
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        System.exit(0);
      }
    };
    menuItem.addActionListener(listener);
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl q", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('Q'), ActionEvent.CTRL_MASK));
    menu.add(menuItem);
    menuBar.add(menu);
    menu = new JMenu("Edit");
    menuBar.add(menu);
    menuItem = new JMenuItem("Undo/Redo");
    menu.add(menuItem);

    // Undo and redo share one action: setPrevState on the selected panel, bound to Ctrl z.
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame icif = (ICInternalFrame) desktop.getSelectedFrame();
        if (icif == null) return;
        ((ImagePanel) icif.getContentPane()).setPrevState();
      }
    };
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl z", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('Z'), ActionEvent.CTRL_MASK));
    menuItem.addActionListener(listener);

    menuItem = new JMenuItem("Copy");
    menu.add(menuItem);
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame icif = (ICInternalFrame) desktop.getSelectedFrame();
        if (icif == null) return;
        // Copy takes only the selection; the warning is queued with invokeLater so it appears
        // after the current event has finished.
        BufferedImage s = ((ImagePanel) icif.getContentPane()).getSelection();
        if (s == null) {
          SwingUtilities.invokeLater( new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(desktop, "Nothing is selected! " + 
                  "Use the selection tool to select an area to copy.");
            }
          });
        }
        else
          setClipboard(s);
      }
    };
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl c", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('C'), ActionEvent.CTRL_MASK));
    menuItem.addActionListener(listener);

    menuItem = new JMenuItem("Paste");
    menu.add(menuItem);
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) return;
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame icif = (ICInternalFrame) desktop.getSelectedFrame();
        if (icif == null) return;
        // Paste reads the system clipboard, so images copied by other programs can be pasted too,
        // and hands the image to the panel's pasteImage.
        BufferedImage s = getClipboard();
        if (s == null) {
          SwingUtilities.invokeLater( new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(desktop, "Nothing to paste! " +
                  "First copy some (part of an) image.");
            }
          });
        }
        else {
          ImagePanel ip = ((ImagePanel) icif.getContentPane());
          ip.pasteImage(s);
        }
      }
    };
    KeyBoardManager.getKeyBoardManager().addHitListener("Ctrl v", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(new Character('V'), ActionEvent.CTRL_MASK));
    menuItem.addActionListener(listener);

    menuItem = new JMenuItem("Copy foreground");
    menu.add(menuItem);
    // Unlike the keyed actions above, this one does not test the active flag; the segmentation
    // dialog gets the selection, or the whole image if nothing is selected.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame icif = (ICInternalFrame) desktop.getSelectedFrame();
        if (icif == null) return;
        BufferedImage im = ((ImagePanel) icif.getContentPane()).getSelection();

        // no selection: use the whole image
        if (im == null) {
          im = ((ImagePanel) icif.getContentPane()).getImage();
          if (im == null) return;
        }

        // segmentation
        setActive(false);
        BufferedImage fg = Dialogs.showForegroundExtr(im);
        // A null result means the extraction produced nothing or was cancelled, and the clipboard
        // is left as it was.
        if (fg != null) setClipboard(fg);
        setActive(true);
      }
    });

    // Transform menu
    menu.addSeparator();
    // Transform is a submenu inside Edit rather than a top-level menu.
    JMenu transformMenu = new JMenu("Transform");
    menu.add(transformMenu);
    menuItem = new JMenuItem("Warp Image");
    transformMenu.add(menuItem);
    // Warping replaces the frame's content with a WarpTargetPanel and leaves the app inactive;
    // nothing here reactivates it or restores closing, and the panel receives this frame and the
    // internal frame for that purpose.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage sel = ip.getSelection();
        BufferedImage im = ip.getImage();
        if (im == null) return;

        if (sel != null) {
          // The image to send to the warp function is the original image with 
          // transparent pixels where the selection is.
          for (int y=0; y<sel.getHeight(); y++) {
            for (int x=0; x<sel.getWidth(); x++) {
              // Any pixel of the selection whose ARGB value is not 0 counts as selected and is set
              // to fully transparent 0 in the image at the selection offset; a selection pixel
              // 0x00000000 leaves the image pixel untouched.
              if (sel.getRGB(x,y)!=0)
                im.setRGB(ip.getSelectionX()+x,ip.getSelectionY()+y,0);
            }
          }
        }
        else {
          // The image to warp is the whole image
          sel = im;
          // With no selection the whole image becomes the warped part, and the background is a
          // blank transparent canvas of the same size.
          im = new BufferedImage(sel.getWidth(),sel.getHeight(),BufferedImage.TYPE_INT_ARGB);
        }
        f.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        f.setContentPane(new WarpTargetPanel(sel,im,ip.getSelectionX(),ip.getSelectionY(),Laf.this,f));
        setActive(false);
      }
    });
    
    
    // Tool menu
    menu = new JMenu("Tools");
    menuBar.add(menu);
    menuItem = new JMenuItem("Mosaic Image");
    // The selection, or else a copy of the image, goes to the mosaic dialog; the result opens in a
    // new frame and the source frame is not changed.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im = null;
        if ((im = ip.getSelection()) == null && (im = ip.copyImage()) == null) return;
        im = Dialogs.showMosaicDialog(im);
        if (im != null) {
          ip = new ImagePanel(im);
          createInternalFrame("Mosaic result",ip, null, true);
        }
      }
    });
    menu.add(menuItem);
    menuItem = new JMenuItem("Greyscale Image");
    menu.add(menuItem);
    // The greyscale result is painted back at the selection offset, or replaces the whole image
    // when nothing is selected.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im;
        setActive(false);
        if ((im = ip.getSelection()) != null) {
          ip.paintImage(Paint.convertGreyscale(im), ip.getSelectionX(), ip.getSelectionY());
        }
        else if ((im = ip.getImage()) != null) {
          ip.setImage(Paint.convertGreyscale(im));
        }
        setActive(true);
      }
    });

    menuItem = new JMenuItem("Image Channel Seperation");
    menu.add(menuItem);
    // The selection is used if present, else the whole image, and each colour channel opens in its
    // own new frame, three frames in all.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im;
        setActive(false);
        if ((im = ip.getSelection()) != null || 
            (im = ip.getImage()) != null) {
          ip = new ImagePanel(Paint.imageSeperation(im, "red"));
          createInternalFrame("Image Channel Seperation: Red",ip, null, true);
          ip = new ImagePanel(Paint.imageSeperation(im, "green"));
          createInternalFrame("Image Channel Seperation: Green",ip, null, true);
          ip = new ImagePanel(Paint.imageSeperation(im, "blue"));
          createInternalFrame("Image Channel Seperation: Blue",ip, null, true);
        }
        setActive(true);
      }
    });

    menuItem = new JMenuItem("Gaussian Smoothing");
    menu.add(menuItem);
    // A null result from getGaussian leaves the image unchanged; the selection case paints the
    // result back at the selection offset instead of replacing the image.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        setActive(false);
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im;
        if ((im = ip.getSelection()) != null) {
          BufferedImage gaussian =
            Paint.getGaussian(desktop, im, -1.0);
          setActive(true);
          if (gaussian == null) return;
          ip.paintImage(gaussian,
                        ip.getSelectionX(),
                        ip.getSelectionY());
        }
        else if ((im = ip.getImage()) != null) {
          BufferedImage gaussian =
            Paint.getGaussian(desktop, im, -1.0);
          setActive(true);
          if (gaussian == null) return;
          ip.setImage(gaussian);
        }
      }
    });
    
    menuItem = new JMenuItem("Laplacian of Gaussian");
    menu.add(menuItem);
    // select records whether a selection was used, which decides below between pasting the result
    // and replacing the whole image.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im = ip.getSelection();
        boolean select = true;
        if (im == null && (im = ip.getImage()) != null) {
          select = false;
        }
        else if (im == null) return;
        setActive(false);
        double[][] log = 
          Paint.getLoG(desktop, im, -1.0);
        setActive(true);
        if (log == null) return;
        // log is indexed [row][column], so the width is the length of a row and the height is the
        // number of rows.
        BufferedImage logimg = new BufferedImage(log[0].length, log.length,
                                                 BufferedImage.TYPE_INT_ARGB);
        double max = 0.0;
        // The largest absolute value is found first so the next pass can scale symmetrically
        // around zero.
        for (int i = 0; i < log.length; i++) {
          for (int j = 0; j < log[0].length; j++) {
            if (Math.abs(log[i][j]) > max)
              max = Math.abs(log[i][j]);
          }
        }
        for (int i = 0; i < log.length; i++) {
          for (int j = 0; j < log[0].length; j++) {
            // Maps each LoG value from [-max, max] onto grey levels 1..255, with zero at 128. For
            // example, -max gives 1, 0 gives 128, max/2 gives 191. If every value is 0, max stays
            // 0 and the whole result is the mid-grey 128.
            int tmp = max == 0 ? 128 : (int)(log[i][j] / max * 127 + 128);
            // The same grey level goes into red, green and blue with full alpha.
            logimg.setRGB(j,i,0xFF000000 + (tmp << 16) + (tmp << 8) + tmp);
          }
        }
        if (select) {
          ip.pasteImage(logimg);
        }
        else {
          ip.setImage(logimg);
        }
      }
    });
    
    
    menuItem = new JMenuItem("Edges");
    menu.add(menuItem);
    // Zero crossings are drawn as grey levels, the value going unchanged into each colour channel,
    // so each value must lie in 0..255 to stay inside its channel.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im = ip.getSelection();
        boolean select = true;
        if (im == null && (im = ip.getImage()) != null) {
          select = false;
        }
        else if (im == null) return;
        setActive(false);
        int[][] zx = 
          Paint.getZeroXings(desktop, im, -1.0);
        setActive(true);
        if (zx == null) return;
        // The result is sized from the source image, so zx is expected to have the same
        // dimensions.
        BufferedImage zximg = new BufferedImage(im.getWidth(), im.getHeight(),
                                                 BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < zx.length; i++) {
          for (int j = 0; j < zx[0].length; j++) {
            zximg.setRGB(j,i,0xFF000000 + (zx[i][j] << 16) + (zx[i][j] << 8) + zx[i][j]);
          }
        }
        if (select) {
          ip.pasteImage(zximg);
        }
        else {
          ip.setImage(zximg);
        }
      }
    });
    
    
    
    menuItem = new JMenuItem("Image Gradient");
    menu.add(menuItem);
    // This action always uses the whole image, ignoring any selection, and opens two new frames:
    // one for horizontal and one for vertical components.
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im = ip.getImage();
        if (im == null) return;
        setActive(false);
        GradVector[][] grad = Paint.getGradient(im);
        setActive(true);
        BufferedImage gimg = new BufferedImage(grad[0].length, grad.length,
                                                BufferedImage.TYPE_INT_ARGB);
        // gradient for horizontal components
        double max = 0.0;
        for (int i = 0; i < grad.length; i++) {
          for (int j = 0; j < grad[0].length; j++) {
            if (Math.abs(grad[i][j].hor * grad[i][j].mag) > max)
              max = Math.abs(grad[i][j].hor * grad[i][j].mag);
          }
        }
        for (int i = 0; i < grad.length; i++) {
          for (int j = 0; j < grad[0].length; j++) {
            // hor times mag is scaled so that -max maps to 1, 0 to 128 and max to 255; with max
            // 10, a value of 5 gives 63 + 128 = 191.
            int tmp = (int)(grad[i][j].hor * grad[i][j].mag / max * 127) + 128;
            gimg.setRGB(j,i,0xFF000000 + (tmp << 16) + (tmp << 8) + tmp);
          }
        }
        createInternalFrame("Horizontal Gradient Components",new ImagePanel(gimg),null,true);
        
        gimg = new BufferedImage(grad[0].length, grad.length,
                                                BufferedImage.TYPE_INT_ARGB);
        // gradient for vertical components
        max = 0.0;
        for (int i = 0; i < grad.length; i++) {
          for (int j = 0; j < grad[0].length; j++) {
            if (Math.abs(grad[i][j].vert * grad[i][j].mag) > max)
              max = Math.abs(grad[i][j].vert * grad[i][j].mag);
          }
        }
        for (int i = 0; i < grad.length; i++) {
          for (int j = 0; j < grad[0].length; j++) {
            // Same mapping as for the horizontal frame, using the vertical component.
            int tmp = (int)(grad[i][j].vert * grad[i][j].mag / max * 127) + 128;
            gimg.setRGB(j,i,0xFF000000 + (tmp << 16) + (tmp << 8) + tmp);
          }
        }
        createInternalFrame("Vertical Gradient Components",new ImagePanel(gimg),null,true);
      }
    });
   
    
    
    menuItem = new JMenuItem("Image Gradient Magnitude");
    menu.add(menuItem);
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!(desktop.getSelectedFrame() instanceof ICInternalFrame))
          return;
        ICInternalFrame f = (ICInternalFrame) desktop.getSelectedFrame();
        if (f == null) return;
        ImagePanel ip = (ImagePanel) f.getContentPane();
        BufferedImage im = ip.getSelection();
        boolean select = true;
        if (im == null && (im = ip.getImage()) != null) {
          select = false;
        }
        else if (im == null) return;
        setActive(false);
        // The magnitude is computed from the selection if present, else from the whole image.
        GradVector[][] grad = Paint.getGradient(im);
        setActive(true);
        BufferedImage gimg = new BufferedImage(grad[0].length, grad.length,
                                                BufferedImage.TYPE_INT_ARGB);
        // gradient
        double max = 0.0;
        for (int i = 0; i < grad.length; i++) {
          for (int j = 0; j < grad[0].length; j++) {
            if (grad[i][j].mag > max)
              max = grad[i][j].mag;
          }
        }
        for (int i = 0; i < grad.length; i++) {
          for (int j = 0; j < grad[0].length; j++) {
            // Magnitudes are scaled to 0..255 from the largest one: max gives 255, half of max
            // gives 127, zero gives black.
            int tmp = (int)(grad[i][j].mag / max * 255);
            gimg.setRGB(j,i,0xFF000000 + (tmp << 16) + (tmp << 8) + tmp);
          }
        }
        if (select) {
          ip.pasteImage(gimg);
        }
        else {
          ip.setImage(gimg);
        }
      }
    });
    
    
    
    
    
    
    
    // helpmenu
    menu = new JMenu("Help");
    // Contents is bound to F1 through both the key manager and the accelerator; About has no
    // shortcut. Neither tests the active flag.
    menuBar.add(menu);
    menuItem = new JMenuItem("Contents");
    menu.add(menuItem);
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Dialogs.showHelp();
      }
    };
    menuItem.addActionListener(listener);
    KeyBoardManager.getKeyBoardManager().addHitListener("F1", listener);
    menuItem.setAccelerator(KeyStroke.getKeyStroke("F1"));
    menu.addSeparator();
    menuItem = new JMenuItem("About Laf");
    menu.add(menuItem);
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Dialogs.showAboutDialog();
      }
    };
    menuItem.addActionListener(listener);
    return menuBar;
  }

  /**
   * The three tool buttons share one pattern and differ only in the state they set. They are not
   * focusable, so clicking them leaves keyboard focus on the image frames.
   */
  private JToolBar createToolBar() {
    JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
    toolBar.setFocusable(false);
    JButton button = new JButton();
    button.setToolTipText("Pointer tool");
    button.setFocusable(false);
    // Icons are loaded from paths relative to the working directory, unlike the cursors, which go
    // through ImageLoader.
    button.setIcon(new ImageIcon("tooltip.png"));
    toolBar.add(button);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) {
          // interrupt state specific action
          // or deny state switching
          for (int i = 0; i < openImages.size(); i++) {
            // While inactive, every panel in state MISC must finish its pending operation. If any
            // refuses, the tool switch is abandoned and the global state is left as it was.
            ImagePanel ip = (ImagePanel) ((ICInternalFrame) openImages.get(i)).getContentPane();
            if (ip.getState() == ImagePanel.MISC) 
              if (!ip.finilizeOperation()) return;
          }
        }
        // The global state is updated before the panels so that frames created later get the same
        // tool from createInternalFrame.
        state = ImagePanel.POINTER;
        for (int i = 0; i < openImages.size(); i++) {
          // interrupt state specific action
          ImagePanel ip = (ImagePanel) ((ICInternalFrame) openImages.get(i)).getContentPane();
          ip.setState(ImagePanel.POINTER);
        }
      }
    });
    button = new JButton();
    button.setToolTipText("Selection tool");
    button.setFocusable(false);
    button.setIcon(new ImageIcon("crop.png"));
    toolBar.add(button);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) {
          // interrupt state specific action
          // or deny state switching
          for (int i = 0; i < openImages.size(); i++) {
            // Same finish-or-abort check as for the pointer tool: any panel in MISC that refuses
            // to finish cancels the switch.
            ImagePanel ip = (ImagePanel) ((ICInternalFrame) openImages.get(i)).getContentPane();
            if (ip.getState() == ImagePanel.MISC) 
              if (!ip.finilizeOperation()) return;
          }
        }
        state = ImagePanel.SELECT;
        for (int i = 0; i < openImages.size(); i++) {
          // interrupt state specific action
          ImagePanel ip = (ImagePanel) ((ICInternalFrame) openImages.get(i)).getContentPane();
          ip.setState(ImagePanel.SELECT);
        }
      }
    });
    button = new JButton();
    button.setToolTipText("Scissoring tool");
    button.setFocusable(false);
    button.setIcon(new ImageIcon("scissors.png"));
    toolBar.add(button);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!active) {
          // interrupt state specific action
          // or deny state switching
          for (int i = 0; i < openImages.size(); i++) {
            // Same finish-or-abort check as for the other tools.
            ImagePanel ip = (ImagePanel) ((ICInternalFrame) openImages.get(i)).getContentPane();
            if (ip.getState() == ImagePanel.MISC) 
              if (!ip.finilizeOperation()) return;
          }
        }
        state = ImagePanel.SCISSOR;
        for (int i = 0; i < openImages.size(); i++) {
          // interrupt state specific action
          ImagePanel ip = (ImagePanel) ((ICInternalFrame) openImages.get(i)).getContentPane();
          ip.setState(ImagePanel.SCISSOR);
        }
      }
    });
    return toolBar;
  }

  /**
   * If the panel has no image, nothing changes and previousInternalFrame is returned as is.
   * Otherwise the previous frame, when given, is removed from the desktop and from openImages and
   * disposed, then a new frame is added, tracked, set to the current tool and selected.
   */
  public ICInternalFrame createInternalFrame(String frameTitle, ImagePanel ip,
					     ICInternalFrame previousInternalFrame, boolean closable) {
    if (ip.getImage() == null) {
      return previousInternalFrame;
    }
    ICInternalFrame icif = null;
    if (previousInternalFrame != null) {
      // delete frame
      desktop.remove(previousInternalFrame);
      openImages.remove(previousInternalFrame);
      previousInternalFrame.dispose();
    }
    icif = new ICInternalFrame(frameTitle, ip);// this is an image frame
    // internal frame options
    icif.addKeyListener(KeyBoardManager.getKeyBoardManager());
    icif.setVisible(true);
    desktop.add(icif);
    openImages.add(icif);
    ip.setState(state);
    try {
      icif.setSelected(true);
    } catch (PropertyVetoException pve) {}
    if (closable) {
      icif.setClosable(true);
      // On close the frame is untracked, its panel's cleanUp is called, and focus goes back to the
      // desktop so shortcuts keep working; frames that are not closable stay in openImages until
      // replaced.
      icif.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameClosed(InternalFrameEvent e) {
          desktop.remove(e.getInternalFrame());
          openImages.remove(e.getInternalFrame());
          ((ImagePanel) e.getInternalFrame().getContentPane()).cleanUp();
          desktop.grabFocus();
        }
      });
    }
    return icif;
  }

  /**
   * Create the GUI and show it. For thread safety, this method should be invoked from the
   * event-dispatching thread.
   */
  private static void createAndShowGUI() {
    // Make sure we have nice window decorations.
    JFrame.setDefaultLookAndFeelDecorated(true);
    // These decoration flags only affect windows created after they are set, so they come before
    // the frame is constructed.
    JDialog.setDefaultLookAndFeelDecorated(true);
    // Create and set up the window.
    Laf frame = new Laf();
    // Closing the main window ends the JVM, like the Quit action.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Display the window.
    frame.setVisible(true);
  }

  public void setClipboard(BufferedImage cbimg) {
    // The image goes to the system clipboard wrapped as an ImageSelection, so other programs can
    // paste it as well.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(cbimg), null);
    // Listeners hear only about images set through this method, not about clipboard changes made
    // by other programs.
    fireClipBoardEvent(cbimg);
  }

  public BufferedImage getClipboard() {
    // Returns a fresh ARGB copy of whatever image the system clipboard holds, or null when it
    // holds no image or reading it fails.
    Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    try {
      if (t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
        Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
        // Redrawing into a new BufferedImage gives callers an ARGB image whatever Image type the
        // clipboard supplied.
        BufferedImage bimg = new BufferedImage(img.getWidth(null),img.getHeight(null),
                                               BufferedImage.TYPE_INT_ARGB);
        bimg.createGraphics().drawImage(img,0,0,null);
        return bimg;
      }
    } catch (UnsupportedFlavorException e) { }
    catch (IOException e) { }
    return null;
  }

  /**
   * Listeners are kept in registration order, and adding the same one twice makes it be notified
   * twice.
   */
  public void addClipBoardListener(ClipBoardListener cb) {
    clipBoardListeners.add(cb);
  }

  public void removeClipBoardListener(ClipBoardListener cb) {
    clipBoardListeners.remove(cb);
  }

  /**
   * Listeners are called in registration order on the calling thread, each receiving the same
   * image object.
   */
  public void fireClipBoardEvent(BufferedImage cbimg) {
    for (int i = 0; i < clipBoardListeners.size(); i++) {
      ((ClipBoardListener) clipBoardListeners.elementAt(i)).clipBoardChanged(cbimg);
    }
  }

  /**
   * Only the top-level menus are disabled, not the tool bar, so tool buttons still respond while
   * inactive and use that state to ask panels to finish.
   */
  public void setActive(boolean active) {
    this.active = active;
    Component[] comps = getJMenuBar().getComponents();
    for (int i = 0; i < comps.length; i++) {
      ((JComponent) comps[i]).setEnabled(active);
    }
  }

  /**
   * Returns the tool chosen most recently on the tool bar; it starts as POINTER.
   */
  public int getImageState() {
    return state;
  }
  
  /**
   * Looks up the table filled by the constructor; unknown keys return null.
   */
  public static Cursor getCursor(String type) {
    return (Cursor)cursors.get(type);
  }

  /**
   * Java main method.
   */
  public static void main(String[] args) {
    // Schedule a job for the event-dispatching thread:
    // creating and showing this application's GUI.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      // The whole GUI is built on the event dispatch thread, as createAndShowGUI needs.
      public void run() {
        createAndShowGUI();
      }
    });
  }
}

/*
 * File chooser filter that shows directories and files ending in .jpg, .gif, .png or .bmp, matched
 * case-insensitively.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ImageFileFilter extends FileFilter {

	public boolean accept(File f){
		String name = f.getName();
		if(f.isDirectory() || name.toLowerCase().matches(".*\\.(jpg|gif|png|bmp)$"))
			return true;
		else
			return false;
	}
	public String getDescription(){
		return "*.jpg, *.gif, *.png, *.bmp";
	}
}

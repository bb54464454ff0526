import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Turns KeyEvents into keystroke names such as "Ctrl s" or group names such as "AllChars", and
 * dispatches ActionEvents to listeners registered per name in three tables: press, release and
 * hit.
 */
public class KeyBoardManager implements KeyListener{
	private static KeyBoardManager kbMgr = new KeyBoardManager();
	/**
	 * allKeysDown maps each held key's name to the modifier prefix it was pressed with.
	 */
	private Hashtable pressList, releaseList , hitList, allKeysDown; 
	/**
	 * "F" plus one digit and an optional 0 to 2, so "F1" and "F12" match but "F13" does not.
	 */
	private Pattern fnKey = Pattern.compile("^F[0-9][0-2]?");
	private Pattern numKey = Pattern.compile("[0-9]");
	private Pattern alphaKey = Pattern.compile("[a-zA-Z]");
	private Pattern alphanumKey = Pattern.compile("[0-9a-zA-Z]");
	private Pattern nonalphanumKey = Pattern.compile("[^0-9a-zA-Z]");
	
	public KeyBoardManager() {
		pressList = new Hashtable();
		releaseList = new Hashtable();
		hitList = new Hashtable();
		allKeysDown = new Hashtable();
		// A key released after the focus has moved on is never seen here, so the held keys are
		// forgotten whenever the focus owner changes.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner",
				new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				allKeysDown.clear();
			}
		});
	}
	public static KeyBoardManager getKeyBoardManager(){
		if(kbMgr==null)
			kbMgr= new KeyBoardManager();
		return kbMgr;
	}
	public void keyPressed(KeyEvent e) {
		// The key's own name appears in the modifier text when the key is itself a modifier, for
		// example pressing Ctrl alone gives key and mods both "Ctrl", leaving mods empty.
		String mods = KeyEvent.getKeyModifiersText(e.getModifiers());
		String key = KeyEvent.getKeyText(e.getKeyCode());
		
		if(mods.length()>0) {	// If a modifier is pressed
			String mList[] =  mods.split("\\+");	// Split the modifiers	
			mods = "";	
			for(int i=0;i<mList.length;i++)		// remove the modifiers that are on the key(s)
				if(!mList[i].equals(key))
					mods += mList[i] + "+";
			
			if(mods.length()>0)
				mods = mods.substring(0,mods.length()-1) + ' ';	// Makes Ctrl+S into 'Ctrl S'
		}
		
		// Only the first press of a held key is recorded, so auto-repeat does not overwrite the
		// stored modifiers.
		if(e.getKeyChar() ==  KeyEvent.CHAR_UNDEFINED){	// If this keystroke is not a character
			if(allKeysDown.get(key)==null)	// add it to the allKeysDown table
				allKeysDown.put(key, mods);
		}
		else {						// Else if it is a character
			// Lowercased so "A" and "a" share one entry, matching getCanKeyStroke.
			key = key.toLowerCase();			// make the key pressed lowercase
			if(allKeysDown.get(key)==null)	// add it to the allKeysDown table
				allKeysDown.put(key,mods);
		}
		
		if(mods.length()>0)							// if there is a modifier mask
			firePressEvent(mods+key);				// fire the event on the modifier + key masked stroke
		// "All" fires on every press, auto-repeat included.
		firePressEvent("All");						// fire the 'All' event for every event received
		// One flag per group event so each group fires at most once per KeyEvent even with several
		// keys held: 0 AllKeys, 2 AllFnKeys, 3 AllChars, 4 AllNum, 5 AllAlpha, 6 AllAlphaNum, 7
		// AllNonAlphaNum; index 1 is not used.
		boolean fired[] = new boolean[8];
		// Fire all of the general events for the currently down keys
		for(Enumeration enumeration = allKeysDown.keys();enumeration.hasMoreElements() ; ){
			key = (String)enumeration.nextElement();	
			firePressEvent(key);
			// A key counts as a character when its name is one character long, not by its key
			// char.
			fireGeneralPressEvents(key,key.length()==1,fired);
		}
	}
	private void fireGeneralPressEvents(String key, boolean isChar, boolean fired[]){
		// AllKeys and AllChars fire once per KeyEvent, but the subgroups are tested for every held
		// key until each has fired.
		if(!isChar){				// if the keystroke is not a character
			if(!fired[0]) firePressEvent("AllKeys");			// fire the 'All Keys' event if there has been none
			fired[0] = true;					// mark the 'All Keys' event as fired
			if((!fired[2])&&fnKey.matcher(key).matches()){		// if the fn. key that was hit matches fnkeys RegExp
				firePressEvent("AllFnKeys");	// fire the 'All Fn. Keys' event
				fired[2] = true;				// mark that a fn. key has been fired to true
			}
		}
		else {		// else it is a character
			if(!fired[3]) firePressEvent("AllChars");		// fire all chars event if it has not been fired
			fired[3] = true;				// mark that all chars has been fired
			if((!fired[6])&&(alphanumKey.matcher(key).matches())){	// if the character matches Alpha-Numeric RegExp and the event has not been fired
				firePressEvent("AllAlphaNum");								// fire the 'All Alpha-Numeric Characters' event
				fired[6] = true;														// mark the 'All Alpha-Numeric Characters' event as fired
			}
			// Number, alpha and non-alphanumeric are mutually exclusive; AlphaNum is tested on its
			// own.
			if((!fired[4])&&numKey.matcher(key).matches()){				// if the character matches number RegExp and the event has not been fired
				firePressEvent("AllNum");								// fire the 'All Number Characters' event
				fired[4] = true;										// mark the 'All Number Characters' event as fired
			}
			else if((!fired[5])&&alphaKey.matcher(key).matches()){		// else if the character matches alpha RegExp and the event has not been fired
				firePressEvent("AllAlpha");								// fire the 'All Alpha Characters' event
				fired[5] = true;										// mark the 'All Alpha Characters' event as fired
			}
			else if((!fired[7])&&nonalphanumKey.matcher(key).matches()){// else if the character matches non-alphanumeric RegExp and the event has not been fired
				firePressEvent("AllNonAlphaNum");						// fire the 'All Non-Alpha-Numeric Characters' event
				fired[7] = true;										// mark the 'All Non-Alpha-Numeric Characters' event as fired
			}
		}
	}
	/**
	 * A release concerns one key, so no fired flags are needed here.
	 */
	private void fireGeneralHitEvents(String key, boolean isChar){
		fireHitEvent("All");			// fire a hit to all keys
		if(!isChar){					// if the character is anything but a char
			fireHitEvent("AllKeys");	// fire the all keys event
			if(fnKey.matcher(key).matches()){ // if the key is an fn. key (ie 'F1')
				fireHitEvent("AllFnKeys"); // fire a fn key event
			}
		}
		else if(isChar){ // the character is a regular character
			fireHitEvent("AllChars");// fire a hit to all characters
			if(alphanumKey.matcher(key).matches())	// if the key is an alpha-num character
				fireHitEvent("AllAlphaNum"); // fire a hit to all alpha-num
			if(numKey.matcher(key).matches())	// if the key is a number
				fireHitEvent("AllNum"); // fire a hit to all numbers
			else if(alphaKey.matcher(key).matches()) // if the key is an alpha char
				fireHitEvent("AllAlpha"); // fire a hit to all alpha chars
			else if(nonalphanumKey.matcher(key).matches()) // if the key is a non-alpha-num ch
				fireHitEvent("AllNonAlphaNum"); // fire a hit to all non-alpha-num
		}
	}
	public void keyReleased(KeyEvent e) {
		String key = KeyEvent.getKeyText(e.getKeyCode());
		char ch = e.getKeyChar();
		// For character keys the lowercase entry is removed too, and its modifiers replace this
		// result.
		String mods = (String)allKeysDown.remove(key);
		if(ch != KeyEvent.CHAR_UNDEFINED){
			key = key.toLowerCase();
			mods = (String)allKeysDown.remove(key);
			// Release fires the group release events and, below, the key's own release event.
			fireReleaseEvent("AllChars");
			if(alphanumKey.matcher(key).matches())
				fireReleaseEvent("AllAlphaNum");
			if(numKey.matcher(key).matches())
				fireReleaseEvent("AllNum");
			else if(alphaKey.matcher(key).matches())
				fireReleaseEvent("AllAlpha");
			else if(nonalphanumKey.matcher(key).matches())
				fireReleaseEvent("AllNonAlphaNum");
		}
		else {
			fireReleaseEvent("AllKeys");
			if(fnKey.matcher(key).matches()){
				fireReleaseEvent("AllFnKeys");
			}
		}
		// mods is null when the key was never recorded as down, for example when it was pressed
		// before this listener got focus.
		if(mods != null && mods.length()>0){	// If a modifier is pressed
			fireReleaseEvent(mods+key);
			fireHitEvent(mods+key);
		}
		fireReleaseEvent(key);
		fireReleaseEvent("All");
		fireHitEvent(key);
		fireGeneralHitEvents(key,ch != KeyEvent.CHAR_UNDEFINED);
	}
	public void keyTyped(KeyEvent e ){
	}

	/**
	 * Names are canonicalised so registration and firing agree; null and duplicate listeners are
	 * ignored, but the empty vector is still created.
	 */
	public void addPressListener(String keystroke, ActionListener lObj){	// add a press event listener to the specified stroke
		keystroke = getCanKeyStroke(keystroke);
		
		Vector v = (Vector)pressList.get(keystroke);	// v = the vector that holds all press event listeners for this keystroke
		if(v==null)
			pressList.put(keystroke,v = new Vector());	// if there isn't one, make one
		if(lObj!=null && v.indexOf(lObj)==-1)	// if the listener object is not already in the vector add it
			v.add(lObj);
	}
	public void removePressListener(String keystroke, ActionListener lObj){	// remove the press event listener from the the given keystroke
		keystroke = getCanKeyStroke(keystroke);
		Vector v = (Vector)pressList.get(keystroke);
		if(lObj != null && v!=null)
			v.remove(lObj);
	}
	public Vector getPressListeners(String keystroke){	// get the vector of listeners for the given keystroke press event
		keystroke = getCanKeyStroke(keystroke);
		return (Vector)pressList.get(keystroke);
	}
	public Hashtable getPressListeners(){	// get the hash table of press event keystrokes/event listeners
		return pressList;
	}	
	protected void firePressEvent(String keystroke){	// fire a press event for the given keystroke
		Vector v = getPressListeners(keystroke);
		if(v==null) return;	// if there are no listeners... nothing to do
		int modifiers = 0;
		String mods;
		// The modifier prefix is the text before the first space; each of Ctrl, Shift and Alt in it
		// sets its mask bit, so "Ctrl+Shift" sets two.
		if(keystroke.indexOf(' ')!=-1 && (mods = keystroke.substring(0,keystroke.indexOf(" "))).length()>0){	// If the keystroke indicates at least one modifier
			if(mods.matches(".*Ctrl.*"))	// if ctrl is a mask
				modifiers |= ActionEvent.CTRL_MASK;
			if(mods.matches(".*Shift.*"))	// if Shift is a mask
				modifiers |= ActionEvent.SHIFT_MASK;
			if(mods.matches(".*Alt.*"))		// if Alt is a mask
				modifiers |= ActionEvent.ALT_MASK;
		}
		// The command string is the keystroke as passed in, not its canonical form.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, keystroke, modifiers);
		// Null entries are pruned during dispatch; i-- keeps the index on the element shifted into
		// place.
		for(int i=0; i<v.size(); i++)
			if(v.get(i) == null)
				v.remove(i--);
			else
				((ActionListener)v.get(i)).actionPerformed(e);
	}
// End Press Listeners
// Release Listeners
	public void addReleaseListener(String keystroke, ActionListener lObj){	// add a release event listener to the specified stroke
		keystroke = getCanKeyStroke(keystroke);
		
		Vector v = (Vector)releaseList.get(keystroke);	// v = the vector that holds all release event listeners for this keystroke
		if(v==null)
			releaseList.put(keystroke,v = new Vector());	// if there isn't one, make one
		if(lObj!=null && v.indexOf(lObj)==-1)	// if the listener object is not already in the vector add it
			v.add(lObj);
	}
	public void removeReleaseListener(String keystroke, ActionListener lObj){	// remove the release event listener from the the given keystroke
		keystroke = getCanKeyStroke(keystroke);
		Vector v = (Vector)releaseList.get(keystroke);
		if(lObj != null && v!=null)
			v.remove(lObj);
	}
	public Vector getReleaseListeners(String keystroke){	// get the vector of listeners for the given keystroke release event
		keystroke = getCanKeyStroke(keystroke);
		return (Vector)releaseList.get(keystroke);
	}
	public Hashtable getReleaseListeners(){	// get the hash table of release event keystrokes/event listeners
		return releaseList;
	}	
	protected void fireReleaseEvent(String keystroke){	// fire a release event for the given keystroke
		Vector v = getReleaseListeners(keystroke);
		if(v==null) return;	// if there are no listeners... nothing to do
		int modifiers = 0;
		String mods;
		if(keystroke.indexOf(' ')!=-1 && (mods = keystroke.substring(0,keystroke.indexOf(" "))).length()>0){	// If the keystroke indicates at least one modifier
			if(mods.matches(".*Ctrl.*"))	// if ctrl is a mask
				modifiers |= ActionEvent.CTRL_MASK;
			if(mods.matches(".*Shift.*"))	// if Shift is a mask
				modifiers |= ActionEvent.SHIFT_MASK;
			if(mods.matches(".*Alt.*"))		// if Alt is a mask
				modifiers |= ActionEvent.ALT_MASK;
		}
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, keystroke, modifiers);
		for(int i=0; i<v.size(); i++)
			if(v.get(i) == null)
				v.remove(i--);
			else
				((ActionListener)v.get(i)).actionPerformed(e);
	}	
// End Release Listeners
// Hit Listeners
	public void addHitListener(String keystroke, ActionListener lObj){	// add a hit event listener to the specified stroke
		keystroke = getCanKeyStroke(keystroke);
		Vector v = (Vector)hitList.get(keystroke);	// v = the vector that holds all hit event listeners for this keystroke
		if(v==null)
			hitList.put(keystroke,v = new Vector());	// if there isn't one, make one
		if(lObj!=null && v.indexOf(lObj)==-1)	// if the listener object is not already in the vector add it
			v.add(lObj);
	}
	public void removeHitListener(String keystroke, ActionListener lObj){	// remove the hit event listener from the the given keystroke
		keystroke = getCanKeyStroke(keystroke);
		Vector v = (Vector)hitList.get(keystroke);
		if(lObj != null && v!=null)
			v.remove(lObj);
	}
	public Vector getHitListeners(String keystroke){	// get the vector of listeners for the given keystroke hit event
		return (Vector)hitList.get(getCanKeyStroke(keystroke));
	}
	public Hashtable getHitListeners(){	// get the hash table of hit event keystrokes/event listeners
		return hitList;
	}	
	protected void fireHitEvent(String keystroke){	// fire a hit event for the given keystroke
		Vector v = getHitListeners(keystroke);
		if(v==null) return;	// if there are no listeners... nothing to do
		int modifiers = 0;
		String mods;
		if(keystroke.indexOf(' ')!=-1 && (mods = keystroke.substring(0,keystroke.indexOf(" "))).length()>0){	// If the keystroke indicates at least one modifier
			if(mods.matches(".*Ctrl.*"))	// if ctrl is a mask
				modifiers |= ActionEvent.CTRL_MASK;
			if(mods.matches(".*Shift.*"))	// if Shift is a mask
				modifiers |= ActionEvent.SHIFT_MASK;
			if(mods.matches(".*Alt.*"))		// if Alt is a mask
				modifiers |= ActionEvent.ALT_MASK;
		}
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, keystroke, modifiers);
		for(int i=0; i<v.size(); i++)
			if(v.get(i) == null)
				v.remove(i--);
			else
				((ActionListener)v.get(i)).actionPerformed(e);
	}	
	/**
	 * A single character is lowercased, as is a single character after the first space: "A"
	 * becomes "a", "Ctrl S" becomes "Ctrl s", and "Enter" is unchanged.
	 */
	private String getCanKeyStroke(String keystroke){
		int sp = keystroke.indexOf(" ");
		if(keystroke.length()==1){	// a single-character key is stored lowercase
			keystroke = keystroke.toLowerCase();
		}else if(sp!=-1 && keystroke.substring(sp+1).length()==1)
			keystroke = keystroke.substring(0,sp+1) + 
									Character.toLowerCase(keystroke.charAt(sp+1));
		return keystroke;
	}
// End Hit Listeners
}

/*
 * Abstract modal dialog that holds the shared widgets of an image export form and turns edits on
 * them into bound property changes fired by the dialog. Focus, item and action events from the
 * widgets become synthetic "flost" events. Their old value is the last accepted value kept in
 * helperStrings. The view handlers validate these events, revert bad input and fire model-named
 * properties such as "scale". Events from an ImageExportData travel the other way, writing new
 * values into the widgets and the map. Subclasses add panels from the protected create methods,
 * then call positionDialog; getConfirmed reports whether Save closed the dialog.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public abstract class ImageExportDialog extends JDialog implements		PropertyChangeListener, 
																		FocusListener,  
																		ItemListener,
																		ActionListener{
	
	
	private static final long serialVersionUID = 2501666900538606123L;
	
	
	/**
	 * This map saves the actual values of the guiElements in order
	 * to calculate the prop change parameters for the change listening.
	 * When the element's value is picked the map is updated.
	 */
	private Map<Object, String> helperStrings = new HashMap<Object, String>();
	
	// size panel labels and text fields
	protected JLabel scaleLabel = new JLabel("Scale: ");
	protected JLabel relativeScaleLabel = new JLabel("Relative scale: ");									
	protected JLabel widthLabel = new JLabel("Width: ");
	protected JLabel heightLabel = new JLabel("Height: ");
	// quality parameter panel labels and text fields
	protected JLabel compressionLevelLabel = new JLabel("Compression level: ");
	/**
	 * The 0 to 100 range shown here is the one handleViewCompressionLevelChange enforces; values
	 * outside it are reverted.
	 */
	protected JLabel compressionLevelCommentLabel = new JLabel("<html>Compression level is an integer<br /> must be between 0 and 100.<br /> Higher value means better quality<br /> and bigger image.<html>");
	
	
	
	
	//size parameter panel text fields
	protected JTextField scaleTextField = new JTextField();
	protected JTextField relativeScaleTextfield = new JTextField();
	protected JTextField widthTextField = new JTextField();
	protected JTextField heightTextField = new JTextField();
	// quality parameters panel text fields
	protected JTextField compressionLevelTextField = new JTextField();
	//color panel check box fields
	protected JCheckBox saveSourceCheckBox = new JCheckBox("Save source");
	protected JCheckBox useCompressionCheckBox = new JCheckBox("Use compression");
	protected JComboBox bitratesComboBox = new JComboBox();
	protected JCheckBox alphaChannelCheckBox = new JCheckBox("Use Alpha chanel");
	protected ButtonGroup transparencyButtonGroup = new ButtonGroup();
	protected JRadioButton transparentRadioButton = new JRadioButton("Transparent");
	protected JRadioButton opaqueRadioButton = new JRadioButton("Opaque");
	// save option panel buttons
	protected JButton save = new JButton("Save");
	protected JButton cancel = new JButton("Cancel");
	
	/**
	 * Set only by the Save and Cancel buttons in actionPerformed; true means the dialog was last
	 * closed through Save.
	 */
	private boolean confirmed;
	
	
	
	public ImageExportDialog(Frame owner){
		
		// The true flag makes the dialog modal, so a caller's setVisible(true) blocks until
		// actionPerformed hides it.
		super(owner, true);
		confirmed = false;
		initGuiElements();
		
	
	}
	
	
	private void initGuiElements() {
		
		initBitrateComboBoxes();
		initRadioButtons();
		initTextFields();
		initCheckBoxes();
		
	}


	/**
	 * Only alphaChannelCheckBox gets a helperStrings entry here, and itemStateChanged ignores
	 * boxes without one. The save-source and compression boxes therefore forward clicks only after
	 * a model event has stored their value.
	 */
	private void initCheckBoxes() {
		
		saveSourceCheckBox.setSelected(false);
		saveSourceCheckBox.addPropertyChangeListener(this);
		saveSourceCheckBox.addItemListener(this);
		
		alphaChannelCheckBox.setSelected(false);
		helperStrings.put(alphaChannelCheckBox, Boolean.toString(alphaChannelCheckBox.isSelected()));
		alphaChannelCheckBox.addPropertyChangeListener(this);
		alphaChannelCheckBox.addItemListener(this);
				
		useCompressionCheckBox.setSelected(false);
		useCompressionCheckBox.addItemListener(this);
		
	}


	/**
	 * Each field's start text is mirrored into helperStrings so the first focusLost has an old
	 * value to compare and revert to. compressionLevelTextField gets no property change listener,
	 * but it still works because focusLost calls propertyChange directly.
	 */
	private void initTextFields() {
		
		// initialize scale textfield
		scaleTextField.setText("28.0");
		helperStrings.put(scaleTextField, scaleTextField.getText());
		scaleTextField.addPropertyChangeListener(this);
		scaleTextField.addFocusListener(this);
		
		
		//initialize rel scaleTextfield
		relativeScaleTextfield.setText("1.0");
		helperStrings.put(relativeScaleTextfield, relativeScaleTextfield.getText());
		relativeScaleTextfield.addPropertyChangeListener(this);
		relativeScaleTextfield.addFocusListener(this);
		
		
		// initialize width textfield
		widthTextField.setText("1");
		helperStrings.put(widthTextField, widthTextField.getText());
		widthTextField.addPropertyChangeListener(this);
		widthTextField.addFocusListener(this);
		
		// initialize height textfield
		heightTextField.setText("1");
		helperStrings.put(heightTextField, heightTextField.getText());
		heightTextField.addPropertyChangeListener(this);
		heightTextField.addFocusListener(this);
		
		//initialize compression level textfield
		compressionLevelTextField.setText("90");
		helperStrings.put(compressionLevelTextField, compressionLevelTextField.getText());
		compressionLevelTextField.addFocusListener(this);
		
		
	}


	/**
	 * Both buttons start disabled with opaque selected, and they are enabled only by a model
	 * "transparent" event carrying true.
	 */
	private void initRadioButtons() {
		
		transparencyButtonGroup.add(transparentRadioButton);
		transparencyButtonGroup.add(opaqueRadioButton);
		
		helperStrings.put(transparentRadioButton, Boolean.toString(transparentRadioButton.isSelected()));
		transparentRadioButton.setEnabled(false);
		transparentRadioButton.addPropertyChangeListener(this);
		transparentRadioButton.addActionListener(this);
		
		
		opaqueRadioButton.setSelected(true);
		helperStrings.put(opaqueRadioButton, Boolean.toString(opaqueRadioButton.isSelected()));
		opaqueRadioButton.setEnabled(false);
		opaqueRadioButton.addPropertyChangeListener(this);
		opaqueRadioButton.addActionListener(this);
		
		transparentRadioButton.setSelected(false);
		
	}


	/**
	 * Items are boxed Integers, which actionPerformed and handleViewBitrateChange cast back; the
	 * map entry "32" is what setBitrate parses as the old depth on the first change.
	 */
	private void initBitrateComboBoxes() {
		
		int[] bitrates = {1, 2, 4, 8, 24, 32};
		for (int i : bitrates){
			bitratesComboBox.addItem(i);
		}
		helperStrings.put(bitratesComboBox, "32");
		bitratesComboBox.setEnabled(true);
		bitratesComboBox.addActionListener(this);
		
	}
	
	
	/**
	 * The dialog is attached to save and cancel here rather than at construction, so the buttons
	 * react only in a dialog that builds this panel. They have no map entries, which sends their
	 * events to the confirm branch of actionPerformed.
	 */
	protected JPanel createSaveOptionPanel() {
		JPanel optionPanel = new JPanel();
		optionPanel.add(save);
		optionPanel.add(cancel);
		
		save.addActionListener(this);
		cancel.addActionListener(this);
		return optionPanel;
	}
	
	
	protected JPanel createSizePanel() {
		
		JPanel sizePanel = new JPanel();
		// Four columns by three rows: the relative scale and scale fields span columns 2 to 4,
		// while height and width share the last row, each label followed by its field.
		sizePanel.setLayout(new FormLayout("right:100px:grow(.25), fill:50px:grow, right:50px:grow(.25), fill:50px:grow(.25)",
											"fill:20px, fill:20px, fill:20px"));
		CellConstraints scc = new CellConstraints();
		
		sizePanel.add(relativeScaleLabel, scc.xy(1, 1));
		sizePanel.add(relativeScaleTextfield, scc.xywh(2, 1, 3, 1));
		
		sizePanel.add(scaleLabel, scc.xy(1, 2));
		sizePanel.add(scaleTextField, scc.xywh(2, 2, 3, 1));

		sizePanel.add(heightLabel, scc.xy(1, 3));
		sizePanel.add(heightTextField, scc.xy(2, 3));

		sizePanel.add(widthLabel, scc.xy(3, 3));
		sizePanel.add(widthTextField, scc.xy(4, 3));
		sizePanel.setBorder(BorderFactory.createTitledBorder("Size"));
		return sizePanel;
		
		
	}

	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// The source decides the direction: events from an ImageExportData only update widgets and
		// helperStrings, while all others go through validation and may be fired on to listeners
		// of this dialog.
		if (evt.getSource() instanceof ImageExportData) {
			handleModelChange(evt);
		} else {
			handleViewChange(evt);
		}
		
	}
	
	
	private void handleViewChange(PropertyChangeEvent evt) {
		// change fired form view if the values changed
		if (evt.getPropertyName().equals("flost")) {
			if (evt.getSource() == relativeScaleTextfield) {
				handleViewRelScaleChange(evt);	
			} else if (evt.getSource() == scaleTextField) {
				handleViewScaleChange(evt);
			} else if (evt.getSource() == heightTextField) {
				handleViewHeightChange(evt);
			} else if (evt.getSource() == widthTextField) {
				handleViewWidthChange(evt);
			} else if (evt.getSource() == bitratesComboBox) {
				handleViewBitrateChange(evt);
			} else if (evt.getSource() == alphaChannelCheckBox) {
				handleViewAlphaChange(evt);
			} else if (evt.getSource() == transparentRadioButton
					|| evt.getSource() == opaqueRadioButton) {
				// Both radio buttons share one handler, since selecting either decides the single
				// "transparent" property.
				handleViewTransparencyBGroupChange(evt);
			} else if (evt.getSource() == saveSourceCheckBox) {
				handleViewSaveSourceChange(evt);
			} else if (evt.getSource() == useCompressionCheckBox) {
				handleViewUseCompressionChange(evt);
			} else if (evt.getSource() == compressionLevelTextField) {
				handleViewCompressionLevelChange(evt);
			}
		}
		
	}


	/**
	 * Each branch answers a model property by updating widgets. "bitrate" is routed through
	 * setBitrate and so through the same view handler as a user's choice. That handler re-applies
	 * the alpha check box rule and fires "bitrate" back.
	 */
	private void handleModelChange(PropertyChangeEvent evt) {
		
		//change fired by model
		if (evt.getPropertyName().equals("scale")) {
			handleModelScaleChange(evt);
		} else if (evt.getPropertyName().equals("height")) {
			handleModelHeightChange(evt);
		} else if (evt.getPropertyName().equals("width")) {
			handleModelWidthChange(evt);
		} else if (evt.getPropertyName().equals("bitrate")) {
			setBitrate((Integer)evt.getNewValue());			
		} else if (evt.getPropertyName().equals("transparent")) {
			handleModelTransparentChange(evt);
		} else if (evt.getPropertyName().equals("saveSource")) {
			handleModelSaveSourceChange(evt);
		} else if (evt.getPropertyName().equals("useCompression")) {
			handleModelUseCompressionChange(evt);
		} else if (evt.getPropertyName().equals("compressionLevel")) {
			handleModelCompressionLevelChange(evt);
		}
		
	}


	private void handleModelCompressionLevelChange(PropertyChangeEvent evt) {
		
		compressionLevelTextField.setText(evt.getNewValue().toString());
		helperStrings.put(compressionLevelTextField, compressionLevelTextField.getText());
	}


	/**
	 * Writing the map before setSelected matters. The item event it raises reaches
	 * itemStateChanged with equal old and new values, so the "useCompression" change fired back is
	 * dropped by Component.firePropertyChange.
	 */
	private void handleModelUseCompressionChange(PropertyChangeEvent evt) {
		
		boolean useCompression = (Boolean)evt.getNewValue();
		helperStrings.put(useCompressionCheckBox, Boolean.toString(useCompression));
		useCompressionCheckBox.setSelected(useCompression);
		
	}


	/**
	 * Same ordering as the compression handler, so setSelected fires no "saveSource" change back;
	 * this also gives the box the map entry itemStateChanged requires.
	 */
	private void handleModelSaveSourceChange(PropertyChangeEvent evt) {
		
		boolean saveSource = (Boolean)evt.getNewValue();
		helperStrings.put(saveSourceCheckBox, Boolean.toString(saveSource));
		saveSourceCheckBox.setSelected(saveSource);

	}


	private void handleModelWidthChange(PropertyChangeEvent evt) {
		
		widthTextField.setText(evt.getNewValue().toString());
		helperStrings.put(widthTextField, widthTextField.getText());
	}


	private void handleModelHeightChange(PropertyChangeEvent evt) {
		
		heightTextField.setText(evt.getNewValue().toString());
		helperStrings.put(heightTextField, heightTextField.getText());
		
	}


	/**
	 * True disables the bitrate combo and enables both radio buttons with transparent selected;
	 * false re-enables the combo, disables the buttons and selects opaque. The alpha box's
	 * setSelected raises an item event, so the view path fires "transparent" back, while radio
	 * setSelected raises no action event.
	 */
	private void handleModelTransparentChange(PropertyChangeEvent evt) {
		
		boolean newValue = (Boolean)evt.getNewValue();
		bitratesComboBox.setEnabled(!newValue);
		alphaChannelCheckBox.setSelected(newValue);
		transparentRadioButton.setEnabled(newValue);
		transparentRadioButton.setSelected(newValue);
		opaqueRadioButton.setEnabled(newValue);
		opaqueRadioButton.setSelected(!newValue);
		
	}


	
	/**
	 * The relative scale moves by the same ratio as the absolute one, measured against the scale
	 * stored in the map. With "28.0" stored, relative "1.0" and a new scale of 56.0, the rate is
	 * 2.0 and the relative field becomes "2.0". Both entries are then stored as the base for the
	 * next change.
	 */
	private void handleModelScaleChange(PropertyChangeEvent evt) {
		
		double newScale = (Double)evt.getNewValue();
		double oldScale = Double.parseDouble(helperStrings.get(scaleTextField));
		double rate = newScale/oldScale;
		scaleTextField.setText(evt.getNewValue().toString());
		relativeScaleTextfield.setText("" + Double.parseDouble(helperStrings.get(relativeScaleTextfield)) * rate);		
		helperStrings.put(scaleTextField, scaleTextField.getText());
		helperStrings.put(relativeScaleTextfield, relativeScaleTextfield.getText());
		
	}


	/**
	 * Accepts integers 0 to 100 inclusive; "150" or "abc" restores the old text in field and map
	 * and fires nothing. An accepted value is stored as parsed, so "080" is kept as "80" while the
	 * field still shows "080".
	 */
	private void handleViewCompressionLevelChange(PropertyChangeEvent evt) {
		try {
			int nLevel = Integer.parseInt(evt.getNewValue().toString());
			int oLevel =Integer.parseInt(evt.getOldValue().toString());
			if ((nLevel < 0) || (nLevel > 100)) {
				helperStrings.put(compressionLevelTextField, evt.getOldValue().toString());
				compressionLevelTextField.setText(evt.getOldValue().toString());
			} else {
				helperStrings.put(compressionLevelTextField, Integer.toString(nLevel));
				firePropertyChange("compressionLevel",
								   oLevel,
								   nLevel);
			}
		} catch (NumberFormatException nfe) {
			helperStrings.put(compressionLevelTextField, evt.getOldValue().toString());
			compressionLevelTextField.setText(evt.getOldValue().toString());
		}
		
	}


	private void handleViewUseCompressionChange(PropertyChangeEvent evt) {

		helperStrings.put(useCompressionCheckBox, Boolean.toString(useCompressionCheckBox.isSelected()));
		firePropertyChange("useCompression", 
				   		   Boolean.parseBoolean(evt.getOldValue().toString()),
				   		   Boolean.parseBoolean(evt.getNewValue().toString()));
	}
	
	private void handleViewSaveSourceChange(PropertyChangeEvent evt) {

		helperStrings.put(saveSourceCheckBox, Boolean.toString(saveSourceCheckBox.isSelected()));
		firePropertyChange("saveSource", 
						   Boolean.parseBoolean(evt.getOldValue().toString()),
						   Boolean.parseBoolean(evt.getNewValue().toString()));
	}


	/**
	 * The fired pair depends only on transparentRadioButton, so either button as source gives the
	 * same result; both map entries are refreshed because the group flips the two together.
	 */
	private void handleViewTransparencyBGroupChange(PropertyChangeEvent evt) {


			JRadioButton selButton = (JRadioButton)evt.getSource();
			JRadioButton otherButton = selButton == transparentRadioButton ? opaqueRadioButton : transparentRadioButton;
			
			helperStrings.put(selButton, Boolean.toString(selButton.isSelected()));
			helperStrings.put(otherButton, Boolean.toString(otherButton.isSelected()));
			
			// the old value is always the opposite of the current selection
			if (transparentRadioButton.isSelected()){
				firePropertyChange("transparent", 
						 		    false,
						 		    true);
			}else{
				firePropertyChange("transparent", 
								    true,
								    false);
			}
		
	
			
	}
	
	
	/**
	 * The alpha check box and the radio buttons both drive "transparent"; the new value is kept as
	 * a string to serve as the next item event's old value.
	 */
	private void handleViewAlphaChange(PropertyChangeEvent evt) {

		helperStrings.put(evt.getSource(), evt.getNewValue().toString());	
		firePropertyChange("transparent", 
		 		    		Boolean.parseBoolean(evt.getOldValue().toString()),
		 		    		Boolean.parseBoolean(evt.getNewValue().toString()));
		
	}


	/**
	 * Any depth below 32, such as 24, clears and disables the alpha check box; clearing a checked
	 * box raises an item event that fires "transparent" false. A depth of 32 only re-enables the
	 * box and leaves its state.
	 */
	private void handleViewBitrateChange(PropertyChangeEvent evt) {
		
		Integer bitrate = (Integer)evt.getNewValue();

		helperStrings.put(bitratesComboBox, bitrate.toString());
		bitratesComboBox.setSelectedItem(bitrate);
		if (bitrate < 32) {
			alphaChannelCheckBox.setSelected(false);
			alphaChannelCheckBox.setEnabled(false);
		} else {
			alphaChannelCheckBox.setEnabled(true);
		}
		firePropertyChange("bitrate", 
						   evt.getOldValue(),
						   evt.getNewValue());
		
	}


	/**
	 * Builds a synthetic "flost" event from the stored previous depth so user choices and model
	 * updates share handleViewBitrateChange.
	 */
	private void setBitrate(int bitrate) {
		
		int oldBitrate = Integer.parseInt(helperStrings.get(bitratesComboBox));
		PropertyChangeEvent pce = new PropertyChangeEvent(bitratesComboBox, "flost", oldBitrate, bitrate);
		propertyChange(pce);
		
	}


	/**
	 * A positive value that differs numerically from the old one becomes an absolute "scale"
	 * change by the same ratio. For example, old 1.0, new 0.5 and scale field 28.0 give rate 0.5
	 * and a fired scale of 14.0. The relative entry in the map changes only when a model "scale"
	 * event reaches handleModelScaleChange. Zero, negative or unparsable text is reverted.
	 */
	private void handleViewRelScaleChange(PropertyChangeEvent evt) {
		try {
			double newRelScale = Double.parseDouble(evt.getNewValue().toString());
			if (Double.compare(newRelScale, 0.0) <=0) {
				relativeScaleTextfield.setText(evt.getOldValue().toString());
				helperStrings.put(relativeScaleTextfield, relativeScaleTextfield.getText());
			} else if (Double.compare(newRelScale, Double.parseDouble(evt.getOldValue().toString())) != 0) {
				double oldRelScale = Double.parseDouble(evt.getOldValue().toString());
				double rate = newRelScale / oldRelScale;
				double scale = Double.parseDouble(scaleTextField.getText());
				double newScale = scale * rate;
				
				firePropertyChange("scale", 
								   scale, 
								   newScale);
			}
			
		} catch (NumberFormatException nfe) {
			relativeScaleTextfield.setText(evt.getOldValue().toString());
			helperStrings.put(relativeScaleTextfield, relativeScaleTextfield.getText());
		}
		
	}


	/**
	 * Zero, negative or unparsable text puts the previous value back; the old value is parsed
	 * outside the try because it comes from helperStrings, not from typing.
	 */
	private void handleViewScaleChange(PropertyChangeEvent evt) {
		
		
		double oldScale = Double.parseDouble(evt.getOldValue().toString());
		double newScale = 0d;
		try {
			newScale = Double.parseDouble(evt.getNewValue().toString());
			if (Double.compare(newScale, 0.0) <= 0) {
				scaleTextField.setText(evt.getOldValue().toString());
				helperStrings.put(scaleTextField, scaleTextField.getText());
			} else {
				// Stored after the model's echo, which derives the relative scale from the old one.
				firePropertyChange("scale", oldScale, newScale);
				helperStrings.put(scaleTextField, scaleTextField.getText());
			}
			
		} catch (NumberFormatException nfe) {
			scaleTextField.setText(evt.getOldValue().toString());
			helperStrings.put(scaleTextField, scaleTextField.getText());
		}
		
	}


	/**
	 * Positive integers are stored and fired as "height"; zero, negatives or text like "12.5"
	 * revert field and map. An unchanged value fires nothing, since Component.firePropertyChange
	 * drops equal int pairs.
	 */
	private void handleViewHeightChange(PropertyChangeEvent evt) {
		
		int oldHeight = Integer.parseInt(evt.getOldValue().toString());
		try {
			int newHeight = Integer.parseInt(evt.getNewValue().toString());
			
			if (newHeight <= 0) {
				heightTextField.setText(evt.getOldValue().toString());
				helperStrings.put(heightTextField, heightTextField.getText());
			} else {
				helperStrings.put(heightTextField, heightTextField.getText());
				firePropertyChange("height", oldHeight, newHeight);
			}
			
		} catch (NumberFormatException nfe) {
			heightTextField.setText(evt.getOldValue().toString());
			helperStrings.put(heightTextField, heightTextField.getText());
		}
		
	}
	
	
	/**
	 * Same rules as the height handler, for "width".
	 */
	private void handleViewWidthChange(PropertyChangeEvent evt) {
		
		int oldWidth = Integer.parseInt(evt.getOldValue().toString());
		try {
			int newWidth = Integer.parseInt(evt.getNewValue().toString());
			
			if (newWidth <= 0) {
				widthTextField.setText(evt.getOldValue().toString());
				helperStrings.put(widthTextField, widthTextField.getText());
			} else {
				helperStrings.put(widthTextField, widthTextField.getText());
				firePropertyChange("width", oldWidth, newWidth);
			}
			
		} catch (NumberFormatException nfe) {
			widthTextField.setText(evt.getOldValue().toString());
			helperStrings.put(widthTextField, widthTextField.getText());
		}
		
	}

	
	@Override
	public void focusGained(FocusEvent e) {

	}
	
	/**
	 * Text fields report edits only when focus leaves them, pairing the stored text with the
	 * current text.
	 */
	@Override
	public void focusLost(FocusEvent e) {

		if (helperStrings.containsKey(e.getSource())) {
			PropertyChangeEvent pce = null;
			if (e.getSource() instanceof JTextField) {
				JTextField source = (JTextField)e.getSource();
				pce = new PropertyChangeEvent(source, "flost", helperStrings.get(source), source.getText()); 
					
			}
			propertyChange(pce);
		}
		
	}

	/**
	 * The old value is the stored string parsed to a Boolean while the new one is a String, so the
	 * handlers compare them through toString; boxes not yet in helperStrings are skipped.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		
		if (helperStrings.containsKey(e.getSource())) {
			PropertyChangeEvent pce = null;
			if (e.getSource() instanceof JCheckBox) {
				JCheckBox cb = (JCheckBox)e.getSource();
				pce = new PropertyChangeEvent(cb,
											  "flost",
											  Boolean.parseBoolean(helperStrings.get(cb)),
											  Boolean.toString(cb.isSelected()));
			}
			propertyChange(pce);
		}
		
	}
	
	
	/**
	 * The bitrate combo and the radio buttons have map entries and are forwarded as changes. Save
	 * or Cancel instead records whether Save was pressed and hides the dialog, which ends a modal
	 * setVisible(true).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if (helperStrings.containsKey(e.getSource())) {
			if (e.getSource() instanceof JComboBox) {
				JComboBox combo = (JComboBox)e.getSource();
				if (combo == bitratesComboBox) {
					setBitrate((Integer)combo.getSelectedItem());
				} 
				
			} else if (e.getSource() instanceof JRadioButton) {
				JRadioButton rButton = (JRadioButton)e.getSource();
				PropertyChangeEvent pce = new PropertyChangeEvent(rButton,
																  "flost",
																  helperStrings.get(rButton),
																  Boolean.toString(rButton.isSelected()));
				propertyChange(pce);
			}
		} else {
			
			if (e.getSource() == save || e.getSource() == cancel) {
				confirmed = e.getSource() == save;
				setVisible(false);
				
			}
			
		}
		
	}

	
	
	
	
	/**
	 * Must run after the subclass has added its panels, because pack sizes the dialog from them;
	 * passing null to setLocationRelativeTo centers it on the screen.
	 */
	protected void positionDialog(){
		
		// position the dialog box
		pack();
		setLocationRelativeTo(null);
		setResizable(false);
		
	}
	
	/**
	 * The check box spans both columns of the first row; the background panel sits in the second
	 * column below it, indented by the 20px first column.
	 */
	protected JPanel createTransparentPanel(){
		JPanel transparentPanel = new JPanel();
		transparentPanel.setBorder(BorderFactory.createTitledBorder("Alpha Chanel"));
		transparentPanel.setLayout(new FormLayout("left:20px, left:130px:grow(.25)", "fill:20px, fill:80px"));
		CellConstraints cc = new CellConstraints(2,2);
		
		transparentPanel.add(alphaChannelCheckBox, cc.xywh(1, 1 , 2, 1));
		JPanel backgroundPanel = createBackgroundPanel();
		
		transparentPanel.add(backgroundPanel, cc.xy(2, 2));
		
		return transparentPanel;
		
	}
	
	protected JPanel createBackgroundPanel(){
		JPanel backgroundPanel = new JPanel();
		backgroundPanel.setBorder(BorderFactory.createTitledBorder("Background"));
		backgroundPanel.setLayout(new FormLayout("left:130px:grow(.75)", "fill:20px, fill:20px"));
		CellConstraints bcc = new CellConstraints(1,2);
		
		backgroundPanel.add(transparentRadioButton, bcc.xy(1, 1));
		backgroundPanel.add(opaqueRadioButton, bcc.xy(1, 2));
		
		return backgroundPanel;
		
	}
	
	protected JPanel createSaveSourcePanel(){
		JPanel saveSourcePanel = new JPanel();
		saveSourcePanel.setLayout(new FormLayout("100px","20px"));
		saveSourcePanel.setBorder(BorderFactory.createTitledBorder("Save source"));
		CellConstraints sc = new CellConstraints(1,1);
		
		saveSourcePanel.add(saveSourceCheckBox, sc.xy(1, 1));
		
		return saveSourcePanel;
	}


	/**
	 * Read after the modal dialog returns; false until Save is pressed, and it keeps its last
	 * value if the window is closed another way.
	 */
	public boolean getConfirmed() {
		return confirmed;
	}

}

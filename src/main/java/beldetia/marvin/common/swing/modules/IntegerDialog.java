/*
 * Shows a modal dialog for choosing a document page by number, then centres the sketch or view on
 * it. The host configures it through string-keyed callbacks: setDocument copies the page settings,
 * the set* calls supply the panels and canvases to refresh, and show builds and opens the dialog.
 * The typed number is checked and written into the copy when the field loses focus, and OK stores
 * the copy back only if that check passed. show needs setDocument and an owner panel set first,
 * since building the dialog reads the copy and needs a parent frame or dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class IntegerDialog implements CallbackIface, ActionListener, FocusListener{

  private JDialog dialog = null;
  private MAction okAction;
  private MAction cancelAction;

  private String timerTask = null;       
  private boolean isValueProper = true;

  private PageSettings pageSettings = null;
  private SketchCanvas sketchCanvas = null;
  private SketchPanel sketchPanel = null;
  private MDocument document;

  private JTextField textField;

  private MViewFrame viewFrame = null;
  private ViewPanel viewPanel = null;
  private ViewCanvas viewCanvas = null;

  /**
   * Stays null when the bundle is missing, leaving only the message on standard error.
   */
  private static final ResourceBundle RESOURCES;
  
  static {
    ResourceBundle rc = null;

    try {
      rc = MolPanel.getResourceBundle(IntegerDialog.class.getName());
    } catch (MissingResourceException ex) {
      System.err.println("IntegerDialog.properties not found");
    }
    RESOURCES = rc;
  }

	public IntegerDialog() {
    okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));           
    okAction.addActionListener(this);
    cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));    
    cancelAction.addActionListener(this);
  }

  public Object callback(String method, Object arg){

    if(method.equals("setSketchPanel")){
      sketchPanel = (SketchPanel)arg;
    }else if(method.equals("setViewFrame")){
      viewFrame = (MViewFrame)arg;
    }else if(method.equals("setViewPanel")){
      viewPanel = (ViewPanel)arg;
    }else if(method.equals("show")){
      init();
      dialog.pack();
      timerTask = "show";
      // A modal dialog's setVisible blocks until it closes, so showing it from a one-shot 20 ms
      // timer lets this call return first.
      Timer tmr = new Timer(20, this);
      tmr.setRepeats(false);
      tmr.start(); 
    }else if(method.equals("setDocument")){
      document = (MDocument)arg;
      // Edits go to a clone so the document's settings change only when OK is pressed; cancelling
      // leaves them untouched.
      pageSettings = (PageSettings)document.getPageSettings().clone();
    }else if(method.equals("setSketchCanvas")){
      sketchCanvas = (SketchCanvas)arg;
    }else if(method.equals("setViewCanvas")){
      viewCanvas = (ViewCanvas)arg;
    }

    return null;
  }

  private void init(){

    Object owner = null;
    if(sketchPanel != null)
    	owner = sketchPanel;
    else if(viewFrame != null)
      owner = viewFrame;
    else if(viewPanel != null)
      owner = viewPanel;
    // Climbs the component tree from the chosen panel to the nearest Frame or Dialog, which
    // becomes the modal owner.
    while(owner != null && !(owner instanceof Frame) && !(owner instanceof Dialog)){
      owner = ((Component)owner).getParent();
    }
    if(owner instanceof Dialog){
      dialog = new JDialog((Dialog)owner, true);
    } else if(owner instanceof Frame){
      dialog = new JDialog((Frame)owner, true);
    }

    // Closing the window releases it, as OK and Cancel do.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    ResourceBundle rc = RESOURCES;
    dialog.setTitle(rc.getString("goToPage"));

    Container contentPane = dialog.getContentPane();

    GridBagLayout gbl = new GridBagLayout();
    contentPane.setLayout(gbl);

    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets.top = 5;
    gbc.insets.left = 5;
    gbc.insets.right = 5;
    gbc.insets.bottom = 0;
    // Each gridy step starts a new row: the editor first, then the buttons.
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    // The helper adds its panel to the content pane itself and returns it only so constraints can
    // be attached.
    gbl.setConstraints(addEditorPanel(), gbc);

    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 2;
    gbc.insets.bottom = 1;
    gbc.weighty = 0;
    gbc.gridy++;
    gbl.setConstraints(addOkCancelPanel(), gbc);
  }

  private Component addEditorPanel(){

    JPanel panel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    panel.setLayout(gbl);

    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    gbc.insets.right = 10;    
    gbc.insets.left = 10;
    // The label shows the allowed range as one to columns times rows, e.g. a 2×3 layout reads
    // (1...6):.
    gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("enterPageNumber") + "(" + 1 + "..." + pageSettings.getColumnCount()*pageSettings.getRowCount() + ")" + ":")), gbc);

    gbc.gridx++;
    panel.add(textField = new JTextField(5));
    // The selected page is zero-based internally and shown one-based, so index 0 appears as 1.
    textField.setText(String.valueOf(pageSettings.getSelectedPage() + 1));
    textField.addFocusListener(this);
    gbl.setConstraints(textField, gbc);
 
    dialog.getContentPane().add(panel);

    return panel;
  }

  private Component addOkCancelPanel(){
    JPanel panel = new JPanel();
    dialog.getContentPane().add(panel);
    panel.add(new ActionButton(okAction));
    panel.add(new ActionButton(cancelAction));
    return panel;
  }

  public void focusGained(FocusEvent e){}

  /**
   * Text that is not an integer parses as 0 and is rejected like an out-of-range number. With 2×3
   * pages, typing 4 selects index 3, while 7 or abc marks the value improper.
   */
  public void focusLost(FocusEvent event){
    Object src = event.getSource();

    isValueProper = true;

    if(src instanceof JTextField){
      JTextField t = (JTextField)src;

      int x = 0;
      try{
        x = Integer.valueOf(t.getText()).intValue();
      } catch (NumberFormatException ex){
      }

      if (t == textField){
        if(x > 0 && x <= (pageSettings.getColumnCount()*pageSettings.getRowCount())){
          pageSettings.setSelectedPage(x - 1);
          textField.setText(String.valueOf(x));
        }else{
          isValueProper = false;
        }
      }
    }
  }


  public void actionPerformed(ActionEvent ev){

    Object source = ev.getSource();

		if (source instanceof Timer){	
      if(timerTask.equals("show")){
        dialog.setVisible(true);
      }
    } else if(source instanceof MAction){
      String cmd = ev.getActionCommand();
      if(cmd.equals("ok")){
        if(isValueProper){
          document.setPageSettings(pageSettings);
          dialog.dispose();
          // Only the attached side is refreshed; a sketch panel is expected to come with its
          // sketch canvas.
          if(sketchPanel != null){ 
            sketchPanel.centraliseSelectedPage(pageSettings);                
      	    sketchCanvas.repaint();
            sketchPanel.updateStatusBar();
          }
          if(viewCanvas != null){            
            viewCanvas.centralize(pageSettings);
            // The frame's status bar is updated only when the canvas runs in a window.
            if(viewCanvas.isInWin()){
              viewFrame.updateStatusBarSettings();
            }
      	    viewCanvas.repaint();
          }          
        } else{
          // An improper value keeps the dialog open and shows an error over it.
          PagesActions.showErrorMessageDialog(dialog);
        }
      } else if(cmd.equals("cancel")){
        dialog.dispose();
      }
      // The flag is cleared after every OK or Cancel, so a following OK passes only after the
      // field loses focus and is checked again.
      isValueProper = false;
    }
	}	
}

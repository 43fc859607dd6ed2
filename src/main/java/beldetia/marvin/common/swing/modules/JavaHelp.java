/*
 * Lazily builds a JavaHelp help set and broker for a molecule panel and exposes them through
 * string-keyed callbacks. setMolPanel must come first, because loading reads the panel's help set
 * location and binds the help key to it. doJavaHelp loads once and reports success; setDisplayed,
 * setHelpID, enableHelpOnButton and getHelpBroker use the broker it created, so they need a
 * successful doJavaHelp before them.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.util.FindCodeBase;

import java.net.MalformedURLException;
import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.MainWindow;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

////////////////////////// JavaHelp module ///////////////////////////

public class JavaHelp implements CallbackIface{

  MolPanel molPanel = null;

  HelpSet helpSet = null;
  HelpBroker helpBroker = null;
  MainWindow mainWindow = null;

  public Object callback(String method, Object arg){

    if(method.equals("setMolPanel")){
      molPanel = (MolPanel)arg;

    }else if(method.equals("doJavaHelp")){

      boolean result = true;

      // Loading happens once; after a broker exists, later calls just return true without
      // reloading.
      if (helpBroker == null)
        result = initJavaHelp();
  
      return result;
    }else if(method.equals("setDisplayed")){
      // the help owner is reset here before showing the help
      updateActivationWindow();
      // Only Boolean.TRUE shows the help; any other argument, null included, hides it.
      helpBroker.setDisplayed(Boolean.TRUE.equals(arg));
    }else if(method.equals("setHelpID")){
      helpBroker.setCurrentID(arg.toString());
    }else if(method.equals("getHelpBroker")){
      return helpBroker;
    }else if(method.equals("enableHelpOnButton")){
      // The argument is a two-element array: the component, then the help ID as its string form.
      JComponent component = (JComponent)((Object[])arg)[0];
      String helpID = ((Object[])arg)[1].toString();
      helpBroker.enableHelpOnButton(component, helpID, helpSet);
    }

    return null;
  }


  /**
   * Looks up the help set in three places, each tried only if the previous one gave no URL: the
   * helpDocBase system property resolved against the help set location, then a resource next to
   * beldetia.marvin.help.HelpResource, then this class's loader.
   */
  protected boolean initJavaHelp(){
    URL url = null;
    String helpSetLocation = molPanel.getHelpSetLocation();

    try {
      String helpDocBase = System.getProperty("helpDocBase");
      if (helpDocBase != null){
        try {
          URL helpDocBaseUrl = new URL(helpDocBase);
          url = new URL(helpDocBaseUrl, helpSetLocation);
        } catch (MalformedURLException e) {
          System.err.println("JavaHelp cannot create URL from "+helpDocBase+":"+e.getMessage());
        }
      }
    } catch (SecurityException sex) {
      System.err.println("JavaHelp can not access 'helpDocBase' system properties.");
    }

    if (url == null){
      try {
        url = FindCodeBase.getResource(Class.forName("beldetia.marvin.help.HelpResource"), "/"+helpSetLocation);
      } catch (ClassNotFoundException e) {
        System.err.println("Cannot find class beldetia.marvin.help.HelpResource");
      }
    }
    if (url == null){
      try {
        ClassLoader cl = JavaHelp.class.getClassLoader();
        url = HelpSet.findHelpSet(cl, helpSetLocation);
      } catch (Exception e) {
        System.err.println("HelpSet cannot find "+helpSetLocation);
      }
    }

    if (url != null){
      try {
        helpSet = new HelpSet(null, url);
        helpBroker = helpSet.createHelpBroker();
        // Binds the help key on the panel to the Sketch topic of this help set.
        helpBroker.enableHelpKey(molPanel, "Sketch", helpSet);
        return true;
      } catch (Exception ee) {
        // A failure building the set or broker leaves helpBroker null, so the next doJavaHelp
        // tries loading again.
        ee.printStackTrace();
        System.err.println("API Help Set not found");
        return false;
      }
    }else{
      System.err.println("Help lookup failed.");
    }
    return false;
  }

  private void updateActivationWindow() {
    // Only the default broker supports an activation window; it is set to the window that contains
    // the panel, so the help opens for the panel's current window.
    if (helpBroker instanceof DefaultHelpBroker) {
      ((DefaultHelpBroker) helpBroker).setActivationWindow(SwingUtilities.getWindowAncestor(molPanel));
    }
  }
}

/*
 * Stores export settings as strings in a java.util.Properties table and exposes them as typed
 * values, firing a PropertyChangeEvent after each setter writes. Getters parse the stored string
 * on each call and fall back to defaults when a key is absent. Flags are kept as the presence or
 * absence of a key. Constructors fill missing numeric keys, and adding a listener replays every
 * setting to all registered listeners through refresh.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Properties;

public class ImageExportDataObject implements ImageExportData {
	/**
	 * Backing table that setters write into directly and that getProperties hands out as the same
	 * object.
	 */
	private Properties properties;
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Keeps the given table itself, so later changes also show in the caller's Properties; a null
	 * argument fails in initNullParams.
	 */
	public ImageExportDataObject(Properties properties){
		this.properties = properties;
		// Fill if there is null parameters
		initNullParams();
	}
	public ImageExportDataObject(){
		this.properties = new Properties();
		// Fill if there is null parameters
		initNullParams();
	}
	
	/**
	 * Writes defaults only for absent keys: scale 28.0, height and width 1, bitrate 32,
	 * compression level 90. Flag keys stay unset, so saveSource starts true and transparent and
	 * useCompression start false; no listener exists yet to hear these events.
	 */
	private void initNullParams() {
		if(null == properties.getProperty("imageScale")) setScale(28.0);
		if(null == properties.getProperty("height")) setHeight(1);
		if(null == properties.getProperty("width")) setWidth(1);
		if(null == properties.getProperty("bitrate")) setBitrate(32);
		if(null == properties.getProperty("compressionLevel")) setCompressionLevel(90);
		
	}
	
	/**
	 * Copies each key of the argument over this table, replacing existing values; no events fire,
	 * so listeners see the new values only after refresh.
	 */
	public void addProperties(Properties properties) {
		Enumeration<Object> inputKeys = properties.keys();
		while(inputKeys.hasMoreElements()){
			String key = inputKeys.nextElement().toString();
			this.properties.setProperty(key, properties.getProperty(key));
		}
	}
	
	/**
	 * Only the argument's keys matter, not its values; removed keys fall back to getter defaults,
	 * again without events.
	 */
	public void removeProperties(Properties properties) {
		Enumeration<Object> inputKeys = properties.keys();
		while(inputKeys.hasMoreElements()){
			String key = inputKeys.nextElement().toString();
			this.properties.remove(key);
		}
	}

	/**
	 * Bypasses validation and events; a non-numeric value under a numeric key makes the matching
	 * getter throw NumberFormatException.
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
	
	public String getProperty(String key){
		return properties.getProperty(key);
	}

	public double getScale() {
		return Double.parseDouble(properties.getProperty("imageScale", "28.0"));
	}

	/**
	 * Zero and negative values throw before anything is written. The event is named scale while
	 * the stored key is imageScale; an equal old and new value fires nothing, as
	 * PropertyChangeSupport skips it.
	 */
	public void setScale(double scale) {
		if(scale <= 0) {
			throw new IllegalArgumentException("Scale must be positive, but this scale is: " + scale);
		}
		
		double oldScale = getScale();
		
		properties.setProperty("imageScale", Double.toString(scale));
		pcs.firePropertyChange("scale", oldScale, scale);
	}

	public int getHeight() {
		return Integer.parseInt(properties.getProperty("height", "1"));
	}

	/**
	 * Zero is accepted and only negatives are rejected.
	 */
	public void setHeight(int height) {
		if(height < 0) {
			throw new IllegalArgumentException("Height can not be negativ, now it is: " + height);
		}
		int oldHeight = getHeight();
		properties.setProperty("height", Integer.toString(height));
		pcs.firePropertyChange("height", oldHeight, height);
	}

	public int getWidth() {
		return Integer.parseInt(properties.getProperty("width", "1"));
	}

	public void setWidth(int width) {
		if(width < 0) {
			throw new IllegalArgumentException("Width can not be negativ, now it is: " + width);
		}
		int oldWidth = getWidth();
		properties.setProperty("width",	Integer.toString(width));
		pcs.firePropertyChange("width", oldWidth, width);
	}

	/**
	 * Inverted flag: source is saved unless a nosource key exists, whatever its value.
	 */
	public boolean isSaveSource() {
		return properties.getProperty("nosource") == null;
	}

	public void setSaveSource(boolean saveSource) {
		boolean oldSaveSource = isSaveSource();
		if (saveSource) {
			properties.remove("nosource");
		} else {
			properties.setProperty("nosource", "true");
		}
		pcs.firePropertyChange("saveSource", oldSaveSource, saveSource);
	}

	public int getBitrate() {
		return Integer.parseInt(properties.getProperty("bitrate", "32"));
	}

	/**
	 * Only depths 1, 2, 4, 8, 24 and 32 pass; for example 16 throws and leaves the stored bitrate
	 * unchanged.
	 */
	public void setBitrate(int bitrate) {
		if (!(bitrate == 1 || bitrate == 2 || bitrate == 4 || bitrate == 8
				|| bitrate == 24 || bitrate == 32)) {
			throw new IllegalArgumentException(
					"The Bitrate must be 1, 2, 4, 8, 24 or 32, but i got: " + bitrate);
		}
		int oldBitrate = getBitrate();
		properties.setProperty("bitrate", Integer.toString(bitrate));
		pcs.firePropertyChange("bitrate", oldBitrate, bitrate);

	}

	public boolean isTransparent() {
		return properties.getProperty("transbg") != null;
	}

	public void setTransparent(boolean transparent) {
		boolean oldTransparent = isTransparent();
		if(transparent) {
			properties.setProperty("transbg", "true");
		} else {
			properties.remove("transbg");
		}
		pcs.firePropertyChange("transparent", oldTransparent, transparent);

	}

	public boolean isUseCompression() {
		return properties.getProperty("useCompression", null) != null;
	}
	
	public void setUseCompression(boolean useCompression) {
		boolean oldUseCompression = isUseCompression();
		if(useCompression) {
			properties.setProperty("useCompression", "true");
		} else {
			properties.remove("useCompression");
		}
		pcs.firePropertyChange("useCompression", oldUseCompression, useCompression);
	}

	public int getCompressionLevel() {
		return Integer.parseInt(properties.getProperty("compressionLevel", "90"));
	}
	
	public void setCompressionLevel(int compressionLevel) {
		// The old value is read before validation, but an out-of-range argument still throws with
		// nothing written; both 0 and 100 are accepted.
		int oldCompressionLevel = getCompressionLevel();
		if(compressionLevel < 0 || compressionLevel > 100){
			throw new IllegalArgumentException("Compression level should be between 0 and 100");
		}
		properties.setProperty("compressionLevel", Integer.toString(compressionLevel));
		pcs.firePropertyChange("compressionLevel", oldCompressionLevel, compressionLevel);
	}

	
	/**
	 * Null old values are always delivered by PropertyChangeSupport, so every listener gets all
	 * eight current values, in order from scale to compression level.
	 */
	public void refresh() {
		pcs.firePropertyChange("scale", null, getScale());
		pcs.firePropertyChange("height", null, getHeight());
		pcs.firePropertyChange("width", null, getWidth());
		pcs.firePropertyChange("saveSource", null, isSaveSource());
		pcs.firePropertyChange("bitrate", null, getBitrate());
		pcs.firePropertyChange("transparent", null, isTransparent());
		pcs.firePropertyChange("useCompression", null, isUseCompression());
		pcs.firePropertyChange("compressionLevel", null, getCompressionLevel());
		
	}
	
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Swaps the table without filling defaults or firing events; getters then use their fallbacks
	 * for missing keys.
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * The refresh call notifies every registered listener, not only the new one.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
		refresh();
		
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
		refresh();
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

}

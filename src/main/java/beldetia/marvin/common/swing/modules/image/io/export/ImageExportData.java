/*
 * Declares the export settings a dialog edits: size, scale, bit depth, transparency, whether to
 * save source, and compression. It also offers raw key/value properties and property-change
 * listeners, so views and handlers can react to each change.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeListener;
import java.util.Properties;

public interface ImageExportData {

	void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void setProperties(Properties properties);

	Properties getProperties();

	void setTransparent(boolean transparent);

	boolean isTransparent();

	void setBitrate(int bitrate);

	int getBitrate();

	void setSaveSource(boolean saveSource);

	boolean isSaveSource();

	void setWidth(int width);

	int getWidth();

	void setHeight(int height);

	int getHeight();

	void setScale(double scale);

	double getScale();

	String getProperty(String key);

	void setProperty(String key, String value);

	void removeProperties(Properties key);

	void addProperties(Properties key);
	
	void setUseCompression(boolean useCompression);
    boolean isUseCompression();
    
    void setCompressionLevel(int compressionLevel);
    int getCompressionLevel();

	/**
	 * In ImageExportDataObject, refresh re-fires every setting with a null old value, so listeners
	 * receive all current values.
	 */
	void refresh();

}

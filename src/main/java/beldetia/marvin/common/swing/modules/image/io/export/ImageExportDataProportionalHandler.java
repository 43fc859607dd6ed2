package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeEvent;

/**
 * Please be aware, that this is the class, that handles if there is a property change event occur.
 * This class is handles the program logic. So if there is a property change it will reflect to other parameters.
 * 
 * 	This class handles the effect of PropertyChange events of height, width and scale which are correlates
 * 	 so, if one was terned to another value, the other two values should change proportionally.
 *  For every event :
 *  	if (MyEvent.new != MyEvent.old)
 *  		IF THE MyEvent.NEW INFLUENCE OTHER VALUES THEN Math;
 *  		SETS OTHER VALUED,
 *  	END IF
 * 
 * 	Every set triggers an other event, so be careful!
 */
public class ImageExportDataProportionalHandler implements
		ImageExportDataHandler {
	private ImageExportData ieData;

	/**
	 * This method is necessary to refresh all data in the ImageExportData, if it is needed
	 */
	public void refreshData(){
		ieData.refresh();
	}
	
	public ImageExportDataProportionalHandler(ImageExportData ieData) {
		this.ieData = ieData;
	}

	public ImageExportData getIeData() {
		return ieData;
	}

	public void setIeData(ImageExportData ieData) {
		this.ieData = ieData;
	}

	
	/**
	 * Other property names are ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("scale")) {
			handleScaleChange(evt);
		} else if (evt.getPropertyName().equals("height")) {
			handleHeightChange(evt);
		} else if (evt.getPropertyName().equals("width")) {
			handleWidthChange(evt);
		} else if (evt.getPropertyName().equals("transparent")) {
			handleTransparentChange(evt);
		} else if (evt.getPropertyName().equals("bitrate")) {
			handleBitrateChange(evt);
		} else if (evt.getPropertyName().equals("saveSource")) {
			handleSaveSourceChange(evt);
		} else if (evt.getPropertyName().equals("useCompression")){
			handleUseCompressionChange(evt);
		} else if (evt.getPropertyName().equals("compressionLevel")){
			handleCompressionLevelChange(evt);
		}
		
	}

	protected void handleCompressionLevelChange(PropertyChangeEvent evt) {
		int newCompressionLevel = ((Integer) evt.getNewValue()).intValue();
		// Each handler acts only when the event's value differs from the stored one. Events fired
		// by its own setters match the stored value and stop here, which ends the chain.
		if(newCompressionLevel != ieData.getCompressionLevel()){
			ieData.setCompressionLevel(newCompressionLevel);
		}
		
	}

	protected void handleUseCompressionChange(PropertyChangeEvent evt) {
		boolean newUseCompression = ((Boolean) evt.getNewValue()).booleanValue();
		if(newUseCompression != ieData.isUseCompression()){
			ieData.setUseCompression(newUseCompression);
		}
		
	}

	protected void handleSaveSourceChange(PropertyChangeEvent evt) {
		boolean newSaveSource = ((Boolean) evt.getNewValue()).booleanValue();
		if(newSaveSource != ieData.isSaveSource()){
			ieData.setSaveSource(newSaveSource);
		}
	}

	protected void handleBitrateChange(PropertyChangeEvent evt) {
		int newBitrate = ((Integer) evt.getNewValue()).intValue();
		if(newBitrate != ieData.getBitrate()){
			ieData.setBitrate(newBitrate);
			// Every depth below 32 turns transparency off, including 24.
			if(newBitrate < 32) {
				// If bitrate under 32 set transparent to false
				ieData.setTransparent(false);
			}
		}
		
	}

	protected void handleTransparentChange(PropertyChangeEvent evt) {
		boolean newTransparent = ((Boolean) evt.getNewValue()).booleanValue();
		if(newTransparent != ieData.isTransparent()){
			ieData.setTransparent(newTransparent);
			// Transparency forces the bitrate to 32.
			if(newTransparent) {
				// If transparent picture set 32 as bitrate.
				ieData.setBitrate(32);
			}
		}
		
	}

	protected void handleWidthChange(PropertyChangeEvent evt) {
		int newWidth = ((Integer) evt.getNewValue()).intValue();
		if(newWidth != ieData.getWidth()){
			// The old value is read only after the check above. Refresh events, whose old value is
			// null, stop before this point.
			int oldWidth = ((Integer) evt.getOldValue()).intValue();
			// Example: width 100 to 150 gives rate 1.5, so height 80 becomes 120 and scale 28.0
			// becomes 42.0.
			double rate = (double) newWidth / oldWidth;
			ieData.setWidth(newWidth);
			// The height is rounded to the nearest pixel, but to no less than one, so that a later
			// change has a size to scale from. Repeated changes can drift from the exact ratio.
			ieData.setHeight((int)Math.max(1, Math.round(ieData.getHeight() * rate)));
			ieData.setScale(ieData.getScale() * rate);
		}
	}

	protected void handleHeightChange(PropertyChangeEvent evt) {
		
		int newHeight = ((Integer) evt.getNewValue()).intValue();
		if(newHeight != ieData.getHeight()){
			int oldHeight = ((Integer) evt.getOldValue()).intValue();
			double rate = (double) newHeight / oldHeight;
			ieData.setHeight(newHeight);
			ieData.setWidth((int)Math.max(1, Math.round(ieData.getWidth() * rate)));
			ieData.setScale(ieData.getScale() * rate);
		}
		
	}

	protected void handleScaleChange(PropertyChangeEvent evt) {
		double newScale = ((Double) evt.getNewValue()).doubleValue();
		// Double.compare gives an exact match test, so any difference at all counts as a change.
		if(Double.compare(newScale, ieData.getScale()) != 0){
			double oldScale = ((Double) evt.getOldValue()).doubleValue();
			double rate = newScale / oldScale;
			ieData.setScale(newScale);
			// Width and height are both scaled from their stored values by the same rate and
			// rounded to at least one pixel.
			ieData.setWidth((int)Math.max(1, Math.round(ieData.getWidth() * rate)));
			ieData.setHeight((int)Math.max(1, Math.round(ieData.getHeight() * rate)));
		}
		
	}

}

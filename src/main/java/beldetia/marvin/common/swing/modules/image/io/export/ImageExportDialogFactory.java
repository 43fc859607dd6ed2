/*
 * Chooses the export dialog subclass for a file extension, compared in lower case so "PNG" and
 * "png" match; bmp and msbmp, jpg and jpeg, svg and svgz each share a dialog.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.Frame;

public class ImageExportDialogFactory {
	
	
	public static ImageExportDialog getImageExportDialogByExtension(String extension, Frame parent){
		
		
		
	
		if(null == extension){
			throw new IllegalArgumentException("Extension can not be null!");
			
		}else if(extension.toLowerCase().equals("bmp") || extension.toLowerCase().equals("msbmp")){
			return new BmpExportDialog(parent);
				
		}else if(extension.toLowerCase().equals("emf")){
			return new EmfExportDialog(parent);
				
		}else if(extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") ){
			return new JpgExportDialog(parent);
			
		}else if(extension.toLowerCase().equals("png")){
			return new PngExportDialog(parent); 
			
		}else if(extension.toLowerCase().equals("ppm")){
			return new PpmExportDialog(parent);
			
		}else if(extension.toLowerCase().equals("svg") || extension.toLowerCase().equals("svgz")){
			return new SvgExportDialog(parent); 	
		
		}else{			
			// A null or unlisted extension raises IllegalArgumentException rather than returning
			// null.
			throw new IllegalArgumentException("This (" + " " + extension + " ) is an unsoported extension!");
			
		}
		
	}
}

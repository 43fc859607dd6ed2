/*
 * Renders the view panel onto one printed page. print answers only page 0; for a spreadsheet view
 * it paints the whole panel scaled to fit, otherwise VisibleComponentRenderer shrinks or enlarges
 * each child's size, font and position by one common factor, prints the children one by one and
 * then restores their sizes and fonts. hasMorePages stays true until print has been called for
 * page 0.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A class to control the single page printing
 */
class SinglePageTable implements PrintProvider {
	private ViewPanel viewPanel;
	/**
	 * Stays -1 until page 0 has been printed, which is what hasMorePages tests.
	 */
	private int previousPage = -1;
	public SinglePageTable(final ViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	public boolean hasMorePages() {
		return previousPage == -1;
	}

	public boolean isMultiPageSupported() {
		return false;
	}

	/**
	 * Prints the single page
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageNo) throws PrinterException {
		// Only page 0 exists. It is drawn again each time it is asked for, as the printing system
		// may ask for a page more than once.
		if (pageNo > 0) {
			return Printable.NO_SUCH_PAGE;
		}
		previousPage = pageNo;

		// size of the imageable area
		Dimension d = new Dimension();
		d.setSize( pageFormat.getImageableWidth(), pageFormat.getImageableHeight() );
		// The name of the view handler decides the path: names starting with "SpreadsheetView"
		// print the first child pane as a whole, all others print child by child.
		if (viewPanel.getViewHandler().getNameAndArgs().startsWith("SpreadsheetView")) {
			getVisibleComponentRenderer().printJScrollPane( (Graphics2D)g, pageFormat );
		} else {
			getVisibleComponentRenderer().printVisibleComponents( (Graphics2D)g, d );
		}

		return Printable.PAGE_EXISTS;
	}

	private VisibleComponentRenderer vcr = null;
	private VisibleComponentRenderer getVisibleComponentRenderer() {
		// One renderer is created on first use and reused for later pages.
		if ( vcr == null ) vcr = new VisibleComponentRenderer();
		return vcr;
	}

	
	private class VisibleComponentRenderer {
   		
   		/**
   		 * Scroll bars and progress bars are not printed, and their space is removed from the area
   		 * to be scaled.
   		 */
   		private boolean isSkipComponent( Component c ) {
   			return 	((c instanceof JScrollBar) ||
   					 (c instanceof Scrollbar) ||
   					 (c instanceof JProgressBar));     			
   		}
   		
   		/**
   		 * Fits the first child's bounds to the imageable area with the smaller of the two ratios
   		 * and centres along the spare axis, e.g. page 500x700 and bounds 1000x1000 give scale 0.5,
   		 * dy 200, offsetY 100.
   		 */
   		void printJScrollPane( Graphics2D g, PageFormat pageFormat ) {
   			double 		pageWidth = pageFormat.getImageableWidth();
   			double 		pageHeight = pageFormat.getImageableHeight();
   			Rectangle 	r = new Rectangle( viewPanel.getComponent( 0 ).getBounds() );

   			double scaleX = pageWidth / r.getWidth();
			double scaleY = pageHeight / r.getHeight();
			double scale = (scaleX > scaleY) ? scaleY : scaleX;
			double dx = pageWidth - r.getWidth() * scale;
			double dy = pageHeight - r.getHeight() * scale;
			double offsetX = (dx > 0) ? (dx / 2.) : 0.;
			double offsetY = (dy > 0) ? (dy / 2.) : 0.;
			
			Color c = g.getColor();
			g.setColor( Color.white );
			g.fillRect( 0, 0, (int)pageWidth, (int)pageHeight );
			g.setColor( c );
			// Translating before scaling keeps the centring offset in page units, unaffected by
			// the scale.
			g.translate( offsetX, offsetY );
			g.scale( scale, scale );
			// The clip is set after scaling, so the 18 units cut from the right and bottom of the
			// bounds are in panel coordinates.
			r.setSize( (int)r.getWidth() - 18, (int)r.getHeight() - 18 );
			g.setClip( r );
			
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			viewPanel.paintAll( g );
			// Only the scale is undone; the translation stays on the graphics.
			g.scale( 1. / scale, 1. / scale );
			
   		}
   		
   		void printVisibleComponents( Graphics2D g, Dimension image ) {

			Dimension margin = new Dimension( 0, 0 );

			Dimension d = viewPanel.getSize();
			Component[] comps = viewPanel.getComponents();
			for ( int i = 0; i < comps.length; ++i ) {
				//skip all scroll bars
				if ( isSkipComponent( comps[i] ) ) {
					// A skipped component wider than tall is taken as horizontal and removes its
					// height; otherwise it removes its width.
					if ( comps[i].getSize().width > comps[i].getSize().height ) d.height -= comps[i].getSize().height;
					else d.width -= comps[i].getSize().width;
				}
			}
	
			// The smaller ratio fits both axes; the other axis is centred only if its ratio
			// exceeds 1, e.g. image 500x700 and panel 400x300 give scale 1.25 and offset.y
			// ceil(325/2)=163.
			double realScaleX = image.width / (double)d.width;
			double realScaleY = image.height / (double)d.height;
			double realScale = realScaleX < realScaleY ? realScaleX : realScaleY;
	
			// shift point & new size for virtual drawing				
			Point offset = new Point( margin.width, margin.height );
			if ( realScaleX < realScaleY ) {
				if ( realScaleY > 1 ) {
					offset.y = (int)Math.ceil((image.height - d.height * realScale) / 2.) + margin.height;
				}
			} else {
				if ( realScaleX > 1 ) {
					offset.x = (int)Math.ceil((image.width - d.width * realScale) / 2.) + margin.width;
				}
			}
	
			//creates white drawable area for scaled image
			g.setColor( Color.WHITE );
			// The white area is 3 pixels larger than the scaled panel in each direction.
			g.fillRect( offset.x, offset.y, (int)Math.ceil( d.width * realScale ) + 3,
			            (int)Math.ceil( d.height * realScale ) + 3 );
			Rectangle fullrect = new Rectangle( offset.x, offset.y, (int)Math.ceil( d.width * realScale ),
			                                    (int)Math.ceil( d.height * realScale ) );

			g.setClip( fullrect );

			for ( int i = 0; i < comps.length; ++i ) {
				if ( isSkipComponent( comps[i] ) ) continue;
				
				Dimension compDefSize = comps[i].getSize();
				Point p = comps[i].getLocation();

				Font defFont = null;
				Image img = null;
				String label = null;
				int fontSize = -1;
				
				if ( comps[i] instanceof ViewCanvas ) {
					// One-pixel-thick canvases are taken as lines: only their length scales, so
					// they stay one pixel thick.
					if ( compDefSize.height == 1 ) {
						// keep the height of horizontal lines
						comps[i].setSize( (int)Math.ceil( compDefSize.width * realScale ), 1 );
					} else if ( compDefSize.width == 1 ) {
						// keep the width of vertical lines
						comps[i].setSize( 1, (int)Math.ceil( compDefSize.height * realScale ) );
					} else {
						comps[i].setSize( (int)Math.ceil( compDefSize.width * realScale ),
					                      (int)Math.ceil( compDefSize.height * realScale ) );
					}	
				} else if ( comps[i] instanceof MolButton ) {
					// resizes button on image size & draws string or image on it
					if ( (label = ((MolButton)comps[i]).getText()) != null ) {
						defFont = ((MolButton)comps[i]).getFont();
						fontSize = (int)Math.ceil( defFont.getSize() * realScale );
					} else {
						img = comps[i].createImage( compDefSize.width, compDefSize.height );
						comps[i].print( img.getGraphics() );
					}
					comps[i].setSize( (int)Math.ceil( compDefSize.width * realScale ),
					                  (int)Math.ceil( compDefSize.height * realScale ) );
				} else if ( (comps[i] instanceof JLabel) || (comps[i] instanceof JTextArea) ) {
					// changes label & text area font size
					label = (comps[i] instanceof JLabel) ? ((JLabel)comps[i]).getText() : ((JTextArea)comps[i]).getText();
					if ( label != null ) {
						defFont = (comps[i] instanceof JLabel) ? ((JLabel)comps[i]).getFont() : ((JTextArea)comps[i]).getFont();
						// Label and text area fonts are scaled rounding down and set on the
						// component itself, to be restored at the end of the loop.
						fontSize = (int)Math.floor( defFont.getSize() * realScale );
						comps[i].setFont( defFont.deriveFont( (float)fontSize ) );
					}
					comps[i].setSize( (int)Math.ceil( compDefSize.width * realScale ),
					                  (int)Math.ceil( compDefSize.height * realScale ) );
				} else if ( comps[i] instanceof JScrollPane ) {
					comps[i].invalidate();
                    comps[i].setSize( (int)Math.ceil( compDefSize.width * realScale ),
					                  (int)Math.ceil( compDefSize.height * realScale ) );
				}

				//modifies matrix coordinates
				int compX = (int)Math.ceil( p.x * realScale ) + offset.x; 
				int compY = (int)Math.ceil( p.y * realScale ) + offset.y; 

				// Every component except MolButtons and text-bearing labels and text areas prints
				// itself through a translated graphics and gets its size back right away.
				if ( !(comps[i] instanceof MolButton) &&
					 (!((comps[i] instanceof JLabel) || (comps[i] instanceof JTextArea)) || ((label == null))) ) {
					g.translate( compX, compY );
					comps[i].print( g );
					comps[i].setSize( compDefSize );
					g.translate( -compX, -compY );
				} else if ( label != null ) {
					Dimension d0 = comps[i].getSize();
					Color defColor = g.getColor();
					
					g.setClip( compX, compY, d0.width, d0.height );
					g.setColor( Color.black );
					g.setFont( defFont.deriveFont( (float)fontSize ) );
					if ( comps[i] instanceof JTextArea ) {
						StringTokenizer textrows = new StringTokenizer( label, "\n", true );
						
						// Rows are drawn one font size apart, with the first baseline one font
						// size below the top. Each line break moves down a row, so empty lines
						// keep their place.
						compY += fontSize;
						while ( textrows.hasMoreTokens() ) {
							label = textrows.nextToken();
							if ( label.equals( "\n" ) ) {
								compY += fontSize;
							} else {
								g.drawString( label, compX, compY );
							}
						}
					} else {
						// A label's single line is drawn with its baseline one font size below the
						// top of the component.
						g.drawString( label, compX, compY + fontSize );
					}
					g.setClip( fullrect );
					g.setColor( defColor );
				} else {
					// A button without text is drawn by stretching its snapshot to the scaled
					// size.
					Dimension d0 = comps[i].getSize();
					g.setClip( compX, compY, d0.width, d0.height );
					g.drawImage( img, compX, compY, d0.width, d0.height, null );
					img.flush();
					g.setClip( fullrect );
				}
					
				// Restores the original font wherever a label was read, and the original size of
				// every printed component, so the on-screen view is left unchanged.
				if ( label != null ) comps[i].setFont( defFont );
				comps[i].setSize( compDefSize );
			}
		}
	}
}

/*
 * Drives the print preview: initSettings records the print type and takes the printer job's
 * default page format, then doPrint builds a PrintProvider and opens a preview dialog. For type 2
 * the view panel is first serialized in the background by TableSerializer, and
 * SerializeEndListener builds the provider from the resulting file and molecule count once
 * "fileSaveEnd" arrives; other types build the provider at once. PreviewPanel hosts a PaperPanel
 * that renders page pageIndex through the provider into a cached image, and its Next button
 * advances that shared index. initSettings must run before doPrint, since the panels read
 * pageFormat.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Creates a class for controlling the print operations (printing, print preview, initializing printed page settings)
 */
public class PrintPreview implements PrintControl {
	private ViewPanel viewPanel;
	/**
	 * Print type from initSettings; 2 selects the background serialization path in doPrint, and
	 * every value is passed on to PrintFactory.createPrintProvider.
	 */
	private int type = 0;
	private PageFormat pageFormat = null;
	private PrintProvider printProvider = null; 
	/**
	 * Shared by next, previous and PaperPanel's image cache; initSettings resets it to 0 for each
	 * new print.
	 */
	private int pageIndex = 0; //for indexing the pages to print/preview

	public PrintPreview() {
	}

	public PrintPreview(ViewPanel viewPanel) {
		setContent(viewPanel);
	}

	/**
	 * The cast throws ClassCastException for anything other than a ViewPanel, which is why the
	 * method declares it.
	 */
	public void setContent(Object content) throws ClassCastException {
		this.viewPanel = (ViewPanel) content;
	}

	public void initSettings(final int printType) throws CancelPrintException {
		this.type = printType;
		PrinterJob pjob = PrinterJob.getPrinterJob();
		// Every size in the preview (paper, imageable area, dialog limit, toolbar label) is
		// derived from this default page format.
		this.pageFormat = pjob.defaultPage();
		this.pageIndex = 0;
	}

	public void doPrint() {
		// On this path the provider only exists after serialization ends, so the dialog is opened
		// by SerializeEndListener, not here.
		if (type == 2) {
			TableSerializer serializer = new TableSerializer(viewPanel);
			SerializeEndListener serializeListener = new SerializeEndListener();
			serializer.addListener(serializeListener);
			serializer.saveViewPanelInBackground();
		} else { //single view
			try {
				this.printProvider = (new PrintFactory(viewPanel)).createPrintProvider(type);
			} catch (InstantiationException instex) {
				// A provider that cannot be created is reported through the view panel and no
				// dialog opens.
				viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
				return;
			}
			PreviewPanel previewPanel = new PreviewPanel();
			previewPanel.showInDialog();
		}
	}

	/**
	 * Go to the next page
	 */
	private void next() {
		++this.pageIndex;
	}

	/**
	 * Go to the previous page
	 */
	private void previous() {
		--this.pageIndex;
	}

	/**
	 * A listener that opens the preview when the view panel serialization has ended
	 */
	private class SerializeEndListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			File serialFile = null; //temporary view-panel serialization file
			int molCount = -1;
			String name = evt.getPropertyName();
			// Events with any other name, or with no name, are ignored.
			if (name != null && name.equals("fileSaveEnd")) {
				TableSerializer tableSerToClose = (TableSerializer) evt.getNewValue();
				// Detaching before doing the work means this listener reacts at most once per
				// serializer.
				tableSerToClose.removeListener(this);
				serialFile = tableSerToClose.getFile();
				molCount = tableSerToClose.getMolCount();
				try {
					// Assigns the outer printProvider, which PreviewPanel and PaperPanel read
					// afterwards.
					printProvider = new PrintFactory(viewPanel, serialFile, molCount).createPrintProvider(type);
				} catch (InstantiationException instex) {
					viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
					return;
				}
				PreviewPanel previewPanel = new PreviewPanel();
				previewPanel.showInDialog();
			}
		}
	}

	/**
	 * A paper-like panel that shows the content of the printable panel.
	 */
	private class PaperPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private int emptyInset = 0; //empty space beside the paper
		private int cachedPage = -1; //page number of the cached image
		private BufferedImage cachedImage = null; //cached image of the given page

		public PaperPanel() {

			this.setBackground(Color.white);
			LineBorder border = new LineBorder(java.awt.Color.gray, 20);
			setBorder(border);
		}

		public Dimension getPreferredSize() {
			// With emptyInset at 0 the preferred size is exactly the page size in pixels, so the
			// scroll pane scrolls whenever the page is larger than the dialog.
			return new Dimension((int) pageFormat.getWidth() + 2 * emptyInset, (int) pageFormat.getHeight() + 2 * emptyInset);
		}

		/**
		 * Renders page pageIndex into an image the size of the imageable area, white-filled first
		 * so areas the provider leaves unpainted stay white, and records which page it holds.
		 */
		private void createCachedImage() throws PrinterException {
			BufferedImage paperSizeImage = new BufferedImage(
				(int) pageFormat.getImageableWidth(),
				(int) pageFormat.getImageableHeight(),
				BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = paperSizeImage.getGraphics();
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, paperSizeImage.getWidth(), paperSizeImage.getHeight());
			printProvider.print(g, pageFormat, pageIndex);
			cachedPage = pageIndex;
			cachedImage = paperSizeImage;
		}

		/**
		 * Returns true if cached image needs to be updated
		 * 
		 * @param w    new width
		 * @param h    new height
		 * @return true if the cached image must be recreated
		 */
		private boolean isUpdateCachedImage(int w, int h) {
			// A new image is needed when none exists, when pageIndex has moved since caching, or
			// when the imageable size no longer matches.
			if ((cachedImage == null) || (cachedPage != pageIndex)) {
				return true;
			}
			int ciw = cachedImage.getWidth();
			int cih = cachedImage.getHeight();
			if (ciw != w || cih != h) {
				return true;
			}
			return false;
		}

		public void paint(Graphics g) {
			int pw = (int) pageFormat.getWidth();
			int ph = (int) pageFormat.getHeight();
			int piw = (int) pageFormat.getImageableWidth();
			int pih = (int) pageFormat.getImageableHeight();

			g.setColor(java.awt.Color.white);
			// Paints the whole page white before the border and the cached page go on top.
			g.fillRect(0, 0, pw, ph);

			int w = this.getWidth();
			int h = this.getHeight();

			getBorder().paintBorder(this, g, 0, 0, w, h);
			int ix = (int)pageFormat.getImageableX();
			int iy = (int)pageFormat.getImageableY();
			int x = ix;
			int y = iy;

			// Shifting the origin to the imageable X and Y places the content where the printer
			// would put it; the shift is undone after drawing.
			g.translate(x, y);
			try {
				if (isUpdateCachedImage(piw, pih)) {
					createCachedImage();
				}
				g.drawImage(cachedImage, 0, 0, null);
				// Multi-page providers make the paper fire "firstPage" and "lastPage"; Component
				// still delivers these although both values are null, and PreviewPanel uses them
				// to refresh the Next button.
				if (printProvider.isMultiPageSupported()) {
					boolean firstPage = ((MultiPageTable) printProvider).isFirstPage();
					boolean lastPage = !((MultiPageTable) printProvider).hasMorePages();
					if (firstPage) {
						firePropertyChange("firstPage", null, null);
					}
					if (lastPage) {
						firePropertyChange("lastPage", null, null);
					}
				}
			} catch (PrinterException pex) {
				// A print failure is only written to standard error; painting then goes on to undo
				// the translation.
				pex.printStackTrace();
			}
			g.translate(-x, -y);
		}
	}


	/**
	 * A printable panel for the print preview which has buttons for the
	 * multi-page operations.
	 */
	private class PreviewPanel extends JPanel implements ActionListener, PropertyChangeListener {
		private static final long serialVersionUID = 1L;
		JDialog dialog = null;
		JButton nextButton = null;
		PaperPanel paperPanel = null;

		public PreviewPanel() {
			initGUI();
		}

		/**
		 * Limits the dialog to the page size and to the usable screen minus 40 pixels of height,
		 * e.g. a 595x842 page on 800x600 bounds gives 595x560.
		 */
		private Dimension calcMaxSize() {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle rect = ge.getMaximumWindowBounds();
			int w = Math.min(rect.width, (int) pageFormat.getWidth());
			int h = Math.min(rect.height - 40, (int) pageFormat.getHeight());
			return new Dimension(w, h);
		}

		/**
		 * Updates the state of the "next" button (Enabled or Disabled)
		 */
		private void updateControlButtons() {
			// Next is enabled only while a MultiPageTable reports more pages; other providers
			// always leave it disabled.
			if (printProvider instanceof MultiPageTable) {
				nextButton.setEnabled(((MultiPageTable) printProvider).hasMorePages());
			} else {
				nextButton.setEnabled(false);
			}
		}

		/**
		 * Initializes the GUI components
		 */
		private void initGUI() {
			this.setLayout(new BorderLayout());

			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBackground(java.awt.Color.gray);
			paperPanel = new PaperPanel();
			scrollPane.setViewportView(paperPanel);

			this.add(scrollPane, BorderLayout.CENTER);
			setPreferredSize(calcMaxSize());

			JToolBar toolbar = new JToolBar();
			nextButton = new JButton();
			nextButton.setText("Next");
			nextButton.setActionCommand("next");
			nextButton.addActionListener(this);
			toolbar.add(nextButton);
			
			String labelTxt = "Paper size: " + Integer.toString((int)pageFormat.getWidth()) + "x" + Integer.toString((int)pageFormat.getHeight()) + " pixel";
			JLabel label = new JLabel(labelTxt);
			label.setBorder(new EmptyBorder(0,5,0,5));
			toolbar.add(label);
			
						
			this.add(toolbar, BorderLayout.PAGE_START);
			if (!printProvider.isMultiPageSupported()) {
				nextButton.setEnabled(false);
			}
			paperPanel.addPropertyChangeListener("firstPage", this);
			paperPanel.addPropertyChangeListener("lastPage", this);
		}
		
		/**
		 * Opens the print preview window.
		 */
		public void showInDialog() {
			Dialog parentDialog = viewPanel.getParentDialog();
	    	Frame  parentFrame = viewPanel.getParentFrame();
			// A parent dialog is preferred over the parent frame as the owner of the preview
			// window.
			this.dialog = (parentDialog != null) ? new JDialog(parentDialog,"Print Preview") : new JDialog(parentFrame, "Print Preview");

			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.getContentPane().setLayout(new GridLayout(1, 1));
			dialog.getContentPane().add(this);
			dialog.pack();
			dialog.setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd.equals("next")) {
				next();
			} else if (cmd.equals("previous")) {
				previous();
			}
			// Repainting after the index change makes PaperPanel see a different page and rebuild
			// its cached image.
			paperPanel.repaint();
			updateControlButtons();
		}

		/**
		 * Receives the events fired from PaperPanel.paint, keeping the button state in step with
		 * what has been drawn.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			if (name != null && (name.equals("firstPage") || name.equals("lastPage"))) {
				updateControlButtons();
			}
		}

	}

}

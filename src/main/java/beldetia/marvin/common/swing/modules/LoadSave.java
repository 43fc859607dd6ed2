/*
 * Opens and saves molecule files for a molecule panel that drives it through string commands sent
 * to callback. A "setCommand" call either starts a one-shot Swing Timer, whose actionPerformed
 * dispatches open, save, saveAs, saveAll or saveMore, or runs save and saveAs at once. File
 * choosers and option dialogs pick the file, the format and a save mode, and prepareSaving runs
 * the export module ahead of time to build a header, body and footer as strings or bytes. A
 * private constructor copies all of this prepared state into a worker instance and starts it on a
 * new thread. In run, the worker opens or writes the file, then a second pass queued with
 * invokeLater copies its results back into the parent and notifies the panel.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.common.swing.MoleculeViewer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ImageExportUtil;
import beldetia.util.IntRange;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/** This module implements open, save and save as methods.

For communication it uses the generic callback method. Load(ed) command is handled in a new thread.
For open and save As it needs Swing.
*/
public class LoadSave extends LoadSaveBase implements CallbackIface, ActionListener, Runnable {
    // Multi-molecule save options
    private static final int MULTI_MOLECULE_SAVE_AS_ONE_STRUCTURE = 0;
    /**
     * Index values of the multi-structure choice built in prepareSaving; when the format offers
     * only two options, answer 1 is remapped to MULTIPLE_FILES so these constants still match the
     * user's choice.
     */
    private static final int MULTI_MOLECULE_SAVE_MULTIPLE_STRUCTURE = 1;
    private static final int MULTI_MOLECULE_SAVE_MULTIPLE_FILES = 2;

    // Save modes
    private static final int SAVE_CANCEL = 0;
    /**
     * Results of prepareSaving and confirmOverwrite, which save later switches on; SAVE_NO makes
     * every save-as loop reopen the chooser, while SAVE_CANCEL ends it.
     */
    private static final int SAVE_NO = 1;
    private static final int SAVE_OVERWRITE = 2;
    private static final int SAVE_RECREATE = 3;
    private static final int SAVE_APPEND = 4;
    private static final int SAVE_SAMERECORD = 5;
    private static final int SAVE_MORE_FILE_FROM_FRAGS = 6;
    
    /**
     * Fallback line ending, used by appendToXml and sdfOverwrite when the target file contains no
     * line break whose style could be copied.
     */
    private final static String SYSTEM_EOL = System.getProperty("line.separator");
    
	/**
	 * Slots of the command array set through "setCommand": file, format, command name, molecule
	 * and molecule count. The array's length matters too: an "open" command with exactly four
	 * slots starts a worker, and any other length only passes the file to the panel.
	 */
	protected final static int I_FILE = 0;
	protected final static int I_FMT = 1;
	protected final static int I_CMD = 2;
	protected final static int I_MOL = 3;
	protected final static int I_MOLCOUNT = 4;
    protected Object[] command;
    

	/**
	 * Set only on worker copies made by the private constructor; the second pass of run writes
	 * file, format, cwd, command and molecule back into this instance.
	 */
	private LoadSave parent = null;
	/**
	 * Set by run after a successful open or save-as, so that the invokeLater pass takes the
	 * copy-back branch on the event thread instead of doing the work again.
	 */
	private boolean secondRun = false;
	/**
	 * Zero-based record number, with -1 meaning no record has been chosen. open resets it,
	 * enterMolIndexesForOpen sets it for a single-number answer, open seeks to it, and
	 * sdfOverwrite uses it as the default record and stores the record it wrote.
	 */
	private int importedMoleculeIndex = -1;
	private File moleculeFile = null;
	private File cwd = null;
	private String format = null;
	private Molecule molecule = null;
	private boolean moleculeIsReaction = false;
	/**
	 * True for saveAll and saveMore. In that case saveAs only confirms an overwrite, and run
	 * passes file, format, molecule and icells to the panel instead of writing anything itself.
	 */
	private boolean saveMoreMols = false;
	/**
	 * While true, prepareSaving rebuilds the export output on each call. It is cleared when the
	 * user answers "Save changes to another file", so the next chooser pass reuses the output
	 * already built.
	 */
	private boolean askOptions = true;
	/**
	 * When false, save and saveAs run on the caller's thread and run is called directly instead of
	 * through a worker.
	 */
	private boolean inNewThread = true;
	/**
	 * Output prepared by prepareSaving: the String trio for text formats, the byte trio for other
	 * results, or fragmentsAsMolStringOrData for the separate-files mode. save reads whichever one
	 * is set.
	 */
	private String moleculeHeaderStr = null;
	private String moleculeStr = null;
	private String moleculeFooterStr = null;
	private byte[] moleculeHeaderData = null;
	private byte[] moleculeData = null;
	private byte[] moleculeFooterData = null;
        private Object[] fragmentsAsMolStringOrData=null;
	/**
	 * Chosen by prepareSaving or confirmOverwrite and copied into the worker; save reads it to
	 * pick how the file is written.
	 */
	private int saveMode = SAVE_CANCEL;
	private int debug = 0;
	/**
	 * Sorted, zero-based record numbers chosen in enterMoreMolIndex for saveMore; null means no
	 * selection, and actionPerformed resets it for each command.
	 */
	private int[] icells = null;
    /**
     * Record position reported by the open chooser's preview accessory; open uses it as the
     * default record in the selection dialog, with 0 used when it is negative.
     */
    private int molPosition = -1;
    /**
     * When set, handleSilentMode turns the "name" format into "name:ignoreErrors".
     */
    private boolean silentMode = false;

	public LoadSave() {
		super();
		// The first directory used by the choosers; it can be null when reading the system
		// property is denied.
		cwd = getDefaultDirectory();
	}

	/**
	 * Builds the worker for one open or save. The file becomes the molecule file, and cwd becomes
	 * its parent folder, overriding the default directory. Arrays, the molecule and the command
	 * are shared by reference, not copied. The thread is started only as the last step, so run
	 * sees every field already set.
	 */
	private LoadSave(LoadSave source, File file, int position) {
		parent = source;
		molPanel = source.molPanel;
		debug = source.debug;
		setMoleculeFile(file);
		cwd = getDefaultDirectory();
		setCwd(file);
		setFormat(source.getFormat());
		command = source.command;
		molecule = source.molecule;
		moleculeIsReaction = source.moleculeIsReaction;
		saveMoreMols = source.saveMoreMols;
		icells = source.icells;
		moleculeHeaderStr = source.moleculeHeaderStr;
		moleculeStr = source.moleculeStr;
		moleculeFooterStr = source.moleculeFooterStr;
		moleculeHeaderData = source.moleculeHeaderData;
		moleculeData = source.moleculeData;
		moleculeFooterData = source.moleculeFooterData;
                fragmentsAsMolStringOrData = source.fragmentsAsMolStringOrData;
		importedMoleculeIndex = source.importedMoleculeIndex;
		saveMode = source.saveMode;
		molPosition = position;
		new Thread(this).start();
	}

	/**
	 * Uses the user's home folder on macOS when a code base is present, and the process working
	 * directory otherwise. It returns null if reading the property throws SecurityException.
	 */
	static File getDefaultDirectory() {
		try {
			String s;
			if ( Environment.MACOS && Environment.getCodeBase() != null ) {
				s = System.getProperty("user.home");
			}
			else {
				s = System.getProperty("user.dir");
			}
			return new File(s);
		} catch ( SecurityException ex ) {
			return null;
		}
	}

	//--------------------------------------------------------------------
	// CallbackIface Interface Implementation

	public Object callback(String cmd, Object arg) {
		// Any command not listed here falls through to return null; only getFile, getCwd and
		// getMol return a value. The panel is also asked for its debug level, which later goes to
		// the importers.
		if ( cmd.equals("setMolPanel") ) {
			molPanel = (MolPanel)arg;
			if ( molPanel != null ) {
				debug =((Integer)molPanel.callback("getDebug", null)).intValue();
			} else {
				debug = 0;
			}
		} else if ( cmd.equals("setFile") ) {
			File f = (File)arg;
			// A directory is never kept as the molecule file, but it still becomes the working
			// directory through setCwd.
			setMoleculeFile(f != null && f.isDirectory() ? null : f);
			setCwd(f);
		} else if ( cmd.equals("setFormat") ) {
			setFormat((String)arg);
		} else if ( cmd.equals("setMoleculeIndex") ) {
			importedMoleculeIndex = ((Integer)arg).intValue();
		} else if (cmd.equals("setInNewThread")) {
			Boolean b=(Boolean)arg;
			inNewThread=b.booleanValue();
		} else if ( cmd.equals("getFile") ) {
			return getMoleculeFile();
		} else if ( cmd.equals("getCwd") ) {
			return cwd;
		} else if ( cmd.equals("setCwd") ) {
			File f = (File)arg;
			// For a directory the null is at once replaced by the directory itself in setCwd; for
			// a file, setCwd replaces it with the file's parent folder when there is one.
			cwd = f != null && f.isDirectory() ? null : f;
			setCwd(f);
		} else if ( cmd.equals("getMol") ) {
			return molecule;
		} else if ( cmd.equals("setCommand") ) {
			command = (Object[])arg;
			// The 20 ms non-repeating Timer makes actionPerformed run on the Swing event thread
			// after this callback has returned. Without a new thread, only save and saveAs are
			// handled here, and other command names are ignored.
			if (inNewThread) {
                            Timer t = new Timer(20, this);
                            t.setRepeats(false);
                            t.start();
			} else {
				if (command[I_CMD].equals("saveAs")) {
					saveAsPerformed(command);
				} else if (command[I_CMD].equals("save")) {
					savePerformed(command);
				}
			}
		} else if (cmd.equals("silentMode")) {
                    silentMode = Boolean.TRUE.equals(arg);
                }
                else if ( cmd.equals("simpleWrite") ) {
                    // args holds the target File, the content as a String or a byte array, and a
                    // Boolean append flag. Content of any other type reaches the byte-array
                    // overload as null.
                    Object[] args = (Object[])arg;
                    File f = (File)args[0];
                    String molstr = null;
                    byte[] moldata = null;
                    if (args[1] instanceof String) {
                        molstr = (String) args[1];
                    }
                    else if (args[1] instanceof byte[]) {
                        moldata = (byte[]) args[1];
                    }
                    boolean append = ((Boolean) args[2]).booleanValue();
                    if (molstr != null) {
                        simpleWrite(f, molstr, append);
                    }
                    else {
                        simpleWrite(f, moldata, append);
                    }
                    return null;
                }
		return null;
	}

	/**
	 * Builds one chooser for both directions. For saving it preselects the file prepared by
	 * initFilters and installs ExtensionHandler to rewrite the extension when the filter changes.
	 * For opening it adds a MoleculeViewAccessory preview whose "molPosition" changes go to pcl.
	 */
	protected JFileChooser makeChooser(PropertyChangeListener pcl, int molcount) {
            // if pcl is null we are saving, otherwise we are opening the file
            boolean out = pcl == null;
            JFileChooser w = new JFileChooser(cwd);
            w.putClientProperty("FileChooser.readOnly", Boolean.TRUE);
            File selfile = initFilters(w, out, molcount);
            if ( selfile != null && out ) {
                    w.setSelectedFile(selfile);
            }
            if ( !out ) {
                    MoleculeViewAccessory mwa = new MoleculeViewAccessory(w);
                    mwa.addPropertyChangeListener("molPosition", pcl);
                    w.setAccessory(mwa);
            }
            if (out) {
                w.addPropertyChangeListener(new ExtensionHandler());
            }
            return w;
	}

	private File initFilters(JFileChooser w, boolean out, int molcount) {
            // The flag words describe which formats findFormats should list; they depend on
            // direction, on the reaction state and on whether more than one molecule is saved.
            // Their bit meanings belong to MFileFormatUtil.
            long flags = 0;
            if ( out ) {
                if (moleculeIsReaction) {
                    flags |= 0x40L;
                } else {
                    flags |= 0x20L;
                }
                flags |= 1L;
                if (molcount > 1) {
                    flags |= 0x800L;
                }
            } else {
                flags |= 2L;
            }
            FileFilter ff = w.getAcceptAllFileFilter();
            String fmt = getFormat();
            String deffmt = molPanel.getUserSettings().getDefaultSaveFormat();
            File selfile = getMoleculeFile();
            // A format that does not fit the structure kind is swapped along with the file name.
            // Example: fmt "mol" for a reaction gives newfmt "rxn", and "a.mol" becomes "a." plus
            // "rxn", because the cut removes fmt.length() = 3 characters.
            if (fmt != null) {
                String newfmt = changeFormat(fmt, moleculeIsReaction);
                if (!newfmt.equals(fmt)) {
                    // format should be changed
                    String s = selfile != null ? selfile.getPath() : "";
                    if (s.endsWith("." + fmt)) {
                            selfile =
                                            new File(s.substring(0, s.length() - fmt.length()) + newfmt
                        );
                    }
                    fmt = newfmt;
                }
            }
            // The molecule's input format is a third way to choose the default filter when saving.
            String molfmt = molecule != null ? molecule.getInputFormat() : null;
            w.resetChoosableFileFilters();
            if (!out) {
                    // For opening, a combined "ALL_STRUCTURE_FILES" filter comes first and is the
                    // default unless a format rule below matches.
                    w.addChoosableFileFilter(ff = new MolFileFilter("ALL_STRUCTURE_FILES"));
            }
            MFileFormat[] formats = MFileFormatUtil.findFormats(null, flags,
                                                                                                                        flags | 0x80L |
                                                                                                                        0x100L);
            boolean defselected = false;
            for (int i = 0; i < formats.length; i++) {
                MolFileFilter mff = new MolFileFilter(formats[i]);
                String s = mff.getFormat();
                // InChI is left out when Environment.UNTRUSTED is set, as the inline comment says.
                if( s.equals("inchi") && Environment.UNTRUSTED )//Untrusted application cannot load InChI
                    continue;
                w.addChoosableFileFilter(mff);
                // The first filter that matches one of the three rules becomes the default. After
                // that, only a filter whose name equals fmt can replace it.
                if ((!defselected || s.equals(fmt))
                     &&
                    ((fmt != null && MFileFormatUtil.isSubFormatOf(fmt, s))
                     || (out && fmt == null && s.equals(deffmt))
                     || (out && MFileFormatUtil.isSubFormatOf(s, fmt) && MFileFormatUtil.isSubFormatOf(s, molfmt))
                    )
                ) {
                    ff = mff;
                    defselected = true;
                }
            }
            if ( !out ) {
                // The open chooser also gets a GZIP filter, added after the per-format filters.
                w.addChoosableFileFilter(new MolFileFilter(MFileFormat.GZIP));
            }
            // ff is the accept-all filter for saving, the combined filter for opening, or the last
            // filter chosen by the rules above.
            w.setFileFilter(ff);
            if ( out ) {
                // turning off the All files format
                try {
                    // Errors from turning off the accept-all filter are swallowed, so the chooser
                    // still opens.
                    w.setAcceptAllFileFilterUsed(false);
                } catch ( Throwable e ) {
        }
    }
    return selfile;
}	private static String changeFormat(String fmt, boolean rxn) {
            // Maps a format to its reaction or molecule counterpart. For a reaction, mol and rgf
            // give rxn and sdf gives rdf; otherwise rxn and rgf give mol and rdf gives sdf, with
            // cs-prefixed variants mapped the same way. Every other format is returned unchanged.
            if (rxn) {
                if ( fmt.equals("mol") || fmt.equals("rgf")) {
                    return "rxn";
                } else if ( fmt.equals("sdf")) {
                    return "rdf";
                } else if ( fmt.equals("csmol")) {
                    return "csrxn";
                } else if ( fmt.equals("cssdf")) {
                    return "csrdf";
                }
            } else {
                if ( fmt.equals("rxn") || fmt.equals("rgf")) {
                    return "mol";
                } else if ( fmt.equals("rdf")) {
                    return "sdf";
                } else if ( fmt.equals("csrxn")) {
                    return "csmol";
                } else if ( fmt.equals("csrdf")) {
                    return "cssdf";
                }
            }
            return fmt;
	}

	private void setCwd(File f) {
            // A null file leaves cwd as it is. A plain file moves cwd to its parent folder, and a
            // file with no parent leaves cwd unchanged.
            if ( f != null ) {
                if ( f.isDirectory() ) {
                        cwd = f;
                } else {
                        String s = f.getParent();
                        if ( s != null ) {
                                cwd = new File(s);
                        }
                }
            }
	}

	private void saveAsPerformed(Object[] cmdArgs) {
            // A null molecule is replaced by an empty one, so the export later has something to
            // convert. The chooser is then shown again until saveAs leaves a mode other than
            // SAVE_NO.
            Molecule m = (Molecule)cmdArgs[I_MOL];
            if ( m == null ) {
                    m = new Molecule();
            }
            molecule = m;
            moleculeIsReaction = m.isReaction();
            JFileChooser w = makeChooser(null, 1);
            handleD2S(w);
            do {
                saveAs(w);
            } while ( saveMode == SAVE_NO );
	}

	private void handleD2S(JFileChooser w) {
		// When there is no format yet, or the format is d2s, the chooser preselects an mrv file
		// and the mrv filter. Example: "/w/a" becomes "/w/a.mrv", "/w/a.mrv" stays the same, and
		// "/w/a.mol" becomes "/w/a.mol.mrv".
		if (getFormat() == null || "d2s".equals(getFormat())) {
            String format = "mrv";
            String path = getCurrentPath();
            w.setSelectedFile(new File(path + (path.endsWith("." + format ) ? "" : "." +format)));
            FileFilter[] filters = w.getChoosableFileFilters();
            FileFilter toSelect = null;
            for ( FileFilter f: filters) {
				if (f instanceof MolFileFilter && ((MolFileFilter)f).getFormat().equals(format)) {
					toSelect = f;
				}
			}
            w.setFileFilter(toSelect);
		}
	}

	private String getCurrentPath() {
		// Order of fallbacks: the current molecule file; otherwise a default name inside cwd when
		// cwd is a directory; otherwise the bare default name, which is relative to the process's
		// working directory.
		if (getMoleculeFile() != null && getMoleculeFile().getAbsolutePath() != null && !getMoleculeFile().getAbsolutePath().isEmpty()) {
			return getMoleculeFile().getAbsolutePath();
		} else if (cwd != null && cwd.isDirectory()) {
			return cwd.getAbsolutePath() + File.separator + "untitled_molecule_file.mrv";
		}
		return "untitled_molecule_file.mrv";
	}

	private void savePerformed(Object[] cmdArgs) {
		// d2s cannot be written, so the command is rewritten to saveAs and sent again. With a new
		// thread it comes back through the Timer, and without one it goes straight into
		// saveAsPerformed.
		if ("d2s".equals(getFormat())) {
			JOptionPane.showMessageDialog(molPanel, "Cannot save in " + getFormat().toUpperCase() + " format. Please select another one.", "Warning", JOptionPane.WARNING_MESSAGE);
			cmdArgs[I_CMD] = "saveAs";
			callback("setCommand", cmdArgs);
			return;
		}
		Molecule m = (Molecule)cmdArgs[I_MOL];
		if ( m == null ) {
				m = new Molecule();
		}
		molecule = m;
		moleculeIsReaction = m.isReaction();
		askOptions = true;
		// With a known file the existing file is checked first. SAVE_NO switches to a save-as
		// chooser loop; command and cmdArgs are the same array on both call paths, so rewriting
		// command also changes the command the worker will see.
		if ( getMoleculeFile() != null ) {
			saveMode = prepareSaving(getMoleculeFile());
			if ( saveMode == SAVE_NO ) {
					command[I_CMD] = "saveAs";
					JFileChooser w = makeChooser(null, 1);
					do {
							saveAs(w);
					} while ( saveMode == SAVE_NO );
			} else if ( saveMode == SAVE_CANCEL ) {
					return;
			} else {
				if (inNewThread) {
					// The worker has already taken the molecule reference in its constructor, so
					// this instance can let go of it at once.
					new LoadSave(this, getMoleculeFile(), -1);
					molecule = null;
				} else {
					run();
				}
			}
		} else {
			cmdArgs[I_CMD] = "saveAs";
                        callback("setCommand", cmdArgs);
		}
        }

	public void actionPerformed(ActionEvent e) {
            // Only Timer events are handled. icells and saveMoreMols are reset each time so that
            // no earlier saveMore selection carries over.
            Object t=e.getSource();
            if (t instanceof Timer) {
            	Object[] cmdArgs = command;
            	icells = null;
            	saveMoreMols = false;
            	if (cmdArgs[I_CMD].equals("open")) {
                    MolPositionListener mpl = new MolPositionListener();
                    File f = null;
                    if (cmdArgs[I_FILE] != null && cmdArgs[I_FILE] instanceof File) {
                        f = (File)cmdArgs[I_FILE];
                    } else {
                        // The format is cleared while the open chooser is up so that initFilters
                        // matches no format rule; a canceled chooser restores the previous format.
                        String prevformat = getFormat();
                        setFormat(null);
                        JFileChooser chooser = makeChooser(mpl, 1);
                        int r = chooser.showOpenDialog(molPanel);
                        if ( r == JFileChooser.APPROVE_OPTION ) {
                                f = chooser.getSelectedFile();
                                FileFilter sfilter = chooser.getFileFilter();
                                if ( sfilter instanceof MolFileFilter ) {
                                        String sfmt = ((MolFileFilter)sfilter).getFormat();
                                        if (sfmt != null && !sfmt.equals("ALL_STRUCTURE_FILES")) {
                                                setFormat(sfmt);
                                        }
                                }
                        } else {
                                setFormat(prevformat);
                        }
                    }
                    if ( f != null ) {
                            // An "open" command with four slots loads the file in a worker thread.
                            // Any other length only records the file and tells the panel through
                            // "setFileFromLoadSave".
                            if (command.length == 4) {
                                    new LoadSave(this, f, mpl.getMolPosition());
                            } else {
                                    setMoleculeFile(f);
                                    molPanel.callback("setFileFromLoadSave", this);
                            }
                    }
            	} else if ( cmdArgs[I_CMD].equals("saveAs") ) {
                    saveAsPerformed(cmdArgs);
            	} else if ( cmdArgs[I_CMD].equals("save") ) {
                    savePerformed(cmdArgs);
            	} else if ( cmdArgs[I_CMD].equals("saveAll") || cmdArgs[I_CMD].equals("saveMore") ) {
                    saveMoreMols = true;
		    // For saveMore the dialog repeats until enterMoreMolIndex returns true. A cancel
		    // returns true with icells still null and stops here; otherwise the number of selected
		    // records replaces the molecule count.
		    int nmols = ((Integer)cmdArgs[I_MOLCOUNT]).intValue();
                    if (cmdArgs[I_CMD].equals("saveMore")) {
                    	while (!enterMoreMolIndex(nmols)) {}
                        if (icells == null) {
                            return;
                        } else {
                            nmols = icells.length;
                        }
                    }
                    // Only a single molecule decides between reaction and molecule filters; with
                    // several molecules the last reaction state is kept.
                    if (nmols == 1 && cmdArgs[I_MOL] != null) {
                    moleculeIsReaction = ((Molecule)cmdArgs[I_MOL]).isReaction();
                    }
                    JFileChooser w = makeChooser(null, nmols);
                    handleD2S(w);
                    do {
                    	saveAs(w);
                    } while ( saveMode == SAVE_NO );
                }
            }
    }

    /**
     * newfile is a one-element array so that a name with an added extension reaches the caller.
     * With a filter, an unknown or missing extension gets the filter's extension, so "a" becomes
     * "a.mol" under a mol filter. With no filter and no extension, the current format name is used
     * as the extension.
     */
    private String guessExtension(File[] newfile, MolFileFilter mff) {
        String fmt = getFormat();
        String ext = MFileFormatUtil.getFileExtensionLC(newfile[0]);
        if ( mff != null ) {
            fmt = mff.getFormat();
            if ( ext == null || MFileFormatUtil.getMostLikelyMolFormat("." + ext) == null ) {
                ext = mff.getExtension();
                newfile[0] = new File(newfile[0].getPath()+'.'+ext);
            }
        }
        if ( ext == null && fmt != null ) {
            ext = fmt;
            newfile[0] = new File(newfile[0].getPath()+'.'+ext);
        }
        return ext;
    }

    /** If fmt is not possible detect from extension (e.g. currentMol=2dmol,
     * mff=mol)
    */
    private String guessFormat(String ext, File newfile, MolFileFilter mff) {
        String fmt = getFormat();
        if ( mff != null ) {
            fmt = mff.getFormat();
        }
        if ( (ext != null) && !(mff != null && mff.accept(newfile))
            && !(fmt!=null && fmt.equals("sybyl") && ext.equals("mol"))) {
            fmt = MFileFormatUtil.getMostLikelyMolFormat("."+ext);
            MFileFormat mffmt = null;
            if ( fmt != null ) {
                mffmt = MFileFormatUtil.getFormat(fmt);
            }
            // For a format with this flag the outer extension is cut off and the inner one looked
            // up. For "a.sdf.<ext>" the name "a.sdf" gives "sdf", and the result is "<outer>:sdf".
            // If the inner lookup fails, the outer format stays alone.
            if ( mffmt != null && (mffmt.getFlags() & 0x80L) != 0 ) {
                // package compressed stream
                File newf2 = new File(
                    newfile.getPath().substring(0, newfile.getPath().length()-1-ext.length())
                );
                String ext2 = MFileFormatUtil.getFileExtensionLC(newf2);
                String fmt2 = MFileFormatUtil.getMostLikelyMolFormat("."+ext2);
                if ( fmt2 != null ) {
                    fmt = fmt + ':' + fmt2;
                }
            }
        }
        return fmt;
    }

    private void saveAs(JFileChooser w) {
	int r = w.showSaveDialog(molPanel);
	// The mode is reset before anything else so that a dismissed chooser ends the caller's
	// do-while loop instead of repeating it.
	saveMode = SAVE_CANCEL;
	if ( r == JFileChooser.APPROVE_OPTION ) {
		File[] newfile = new File[1];
		newfile[0] = w.getSelectedFile();
		if ( newfile[0] != null ) {
			// Save cwd if found
			setCwd(newfile[0]);
			FileFilter ff = w.getFileFilter();
			MolFileFilter mff = null;
			if ( ff instanceof MolFileFilter ) {
				mff = (MolFileFilter)ff;
			}
			String ext = guessExtension(newfile, mff);
			String fmt = guessFormat(ext, newfile[0], mff);
			if ( fmt == null ) {
				JOptionPane.showMessageDialog(null,
											  "Cannot determine output format from extension for file " + newfile[0].getName(),
											  "Unknown output file format",
											  JOptionPane.ERROR_MESSAGE );
				// SAVE_NO reopens the chooser in the caller's loop so the user can pick a name
				// with a known extension.
				saveMode = SAVE_NO;
				return;
			} else {
				setFormat(fmt);
                                setFormat(handleSilentMode(getFormat()));
			}
			// Multi-molecule saves only confirm an overwrite here, because the panel builds their
			// output after run hands the request on.
			if ( saveMoreMols ) {
				saveMode = confirmOverwrite(newfile[0]);
			} else {
				saveMode = prepareSaving(newfile[0]);
			}
			if ( saveMode != SAVE_CANCEL && saveMode != SAVE_NO ) {
				if (inNewThread) {
					new LoadSave(this, newfile[0], -1);
				} else {
					setMoleculeFile(newfile[0]);
					run();
				}
			}
			// While askOptions is still set, the prepared output is dropped after use; the worker
			// already holds its own references. When askOptions was cleared, the output is kept so
			// the next pass can write it to the newly chosen file.
			if ( askOptions ) {
				moleculeFooterStr = null;
				moleculeStr = null;
				moleculeHeaderStr = null;
				moleculeFooterData = null;
				moleculeData = null;
				moleculeHeaderData = null;
                                fragmentsAsMolStringOrData = null;
			}
		}
	}
	}
    
    private String handleSilentMode(String aFormat) {
        // Only the exact format "name" is changed, and only in silent mode; every other format
        // passes through as it is.
        return silentMode && "name".equals(aFormat) ? "name:ignoreErrors" : aFormat;
    }

	//--------------------------------------------------------------------
	// Runnable Interface Implementation

	public void run() {
		// Second pass, queued with invokeLater from the first: it copies the worker's results into
		// the parent on the event thread and tells the panel through "setFileFromLoadSave".
		if ( secondRun ) {
			parent.setMoleculeFile(moleculeFile);
			parent.setFormat(format);
			parent.cwd = cwd;
			parent.command = command;
			parent.molecule = molecule;
			parent.moleculeIsReaction = moleculeIsReaction;
			parent.importedMoleculeIndex = importedMoleculeIndex;
			molPanel.callback("setFileFromLoadSave", this);
                        return;
		}
		else {
                    String cmd = (String)command[I_CMD];
                    // open returns false only when the user cancels the record selection, and then
                    // there is no second pass; errors are reported inside open, which still
                    // returns true.
                    if (cmd.equals("open")) {
                        if (open(getMoleculeFile())) {
                            secondRun = true;
                            javax.swing.SwingUtilities.invokeLater(this);
                        }
                    } else if (cmd.startsWith("save")) {
			// For saveAll and saveMore the panel does the writing; it gets the file, format, this
			// worker, the molecule and the selected record numbers under the command's own name.
			if (saveMoreMols) {
			    Object[] args = new Object[5];
			    args[0] = getMoleculeFile();
			    args[1] = getFormat();
			    args[2] = this;
			    args[3] = molecule;
			    args[4] = icells;
			    molPanel.callback((String)command[I_CMD], args);
			} else {
                            boolean success = save(getMoleculeFile());
			    askOptions = true;
				molecule = null;
				molPanel.callback("savePerformed", this);
                            // The copy-back pass runs only for a threaded, successful save that is
                            // not a plain "save" command, and only when the panel holds at most
                            // one molecule.
                            if (inNewThread && success && !cmd.equals("save")
				&&  molPanel.getMolCount() <= 1) {
                                secondRun = true;
                                javax.swing.SwingUtilities.invokeLater(this);
				}
                            }
                        }
                }
	}

	/**
	 * Loads the file in two passes. The first pass detects the format and the record positions;
	 * then the same descriptor is rewound and the chosen records are read. Every return except the
	 * canceled record dialog gives true, with errors shown by the panel and the molecule file
	 * cleared.
	 */
	private boolean open(File f) {
		importedMoleculeIndex = -1;
		setCwd(f);
		Object o = new RgMolecule();
		MRecordImporter imp = null;
		String filename = f.getPath();
		String[] fileopts = MFileFormatUtil.splitFileAndOptions(filename);
		String[] fmtopts;
		// When the name carries an options part, it is split into format and options, and the file
		// is rebuilt from the plain path.
		if (fileopts[1] != null) {
			fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
			f = new File(fileopts[0]);
		} else {
			fmtopts = new String[2];
		}
		if (fmtopts[0] == null) {
			fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
		}
		try {
			// The FileInputStream wraps the RandomAccessFile's descriptor, so a later raf.seek(0)
			// rewinds it for the second read.
			RandomAccessFile raf = new RandomAccessFile(f.getPath(), "r");
			java.io.FileInputStream fis = new java.io.FileInputStream(raf.getFD());
			InputStream pis = new ProgressMonitorInputStream(molPanel, "Examining "+f.getPath(), fis);
			MolInputStream mis = new MolInputStream(
				new java.io.BufferedInputStream(pis), fmtopts[0], null, f.getPath()
			);
			setFormat(mis.getFormat());
			String[] fmtopts2;
			// A detected format such as "fmt:opts" is split so that format and options from the
			// file name take priority, and missing parts come from detection.
			if (getFormat().indexOf(':') < 0) {
				fmtopts2 = new String[2];
				fmtopts2[0] = getFormat();
				fmtopts2[1] = null;
			} else {
				fmtopts2 = MFileFormatUtil.splitFormatAndOptions(getFormat());
			}
			if (fmtopts[0] == null) {
				fmtopts[0] = fmtopts2[0];
			}
			if (fmtopts[1] == null) {
				fmtopts[1] = fmtopts2[1];
			}
			try {
				imp = MolLoader.createImporter(mis, fmtopts[1], debug);
			} catch (SecurityException sex) {
				molPanel.getErrorDisplay().firewallError(sex, "file");
				setMoleculeFile(null);
				return true;
			} catch (IncompatibleClassChangeError ex) {
				molPanel.getErrorDisplay().error(ex);
				setMoleculeFile(null);
				return true;
			}
			LongVector positions = new LongVector();
			IntVector linenums = new IntVector();
			//ToDo: fmtopts should be used too!
			try {
				// examine also stores the recognized format chain. positions holds two numbers per
				// record, its start and its end, so the record count is size/2. On a read error,
				// any records found before it are still used.
				positions =  examine(imp, linenums, true);
			} catch ( IOException ex ) {
				int nmols = positions.size()/2;
				String msg;
				if ( nmols == 0 ) {
					msg = "Cannot read file "+ f.getName();
				} else {
					msg = "Read error after molecule " + nmols;
				}
				molPanel.getErrorDisplay().error(msg, ex);
				molPanel.removeRecentFile(f);
				if ( nmols == 0 ) {
					setMoleculeFile(null);
					return true;
				}
			}
			int nmols = positions.size()/2;
			String molindexes = null;
			// An empty file shows a warning, but the file is still kept as the current one.
			if ( nmols == 0 ) {
				JOptionPane.showMessageDialog(molPanel,
											 "Cannot read molecule from empty file", "Empty file",
											 JOptionPane.WARNING_MESSAGE );
				setMoleculeFile(f);
				molPanel.setFile(f);
				return true;
			}
			// With several records the user picks record numbers, with the preview starting at
			// molPosition; a cancel returns false so that no second pass follows.
			if ( nmols > 1 ) {
				molindexes = enterMolIndexesForOpen(
					"The file contains " + nmols + " molecules.\n\n" +
					"Please enter molecule record numbers\nand/or ranges to load.\n"+
					"(eg.: 5, -3, 4-7, 2-)\n\n" +
					"Leave it empty to load all molecules.\n\n" +
					"Maximum number of records to load: 100",
					 "Molecule records to load", nmols,
					molPosition < 0 ? 0 : molPosition);
				if ( molindexes == null ) {
					return false;
				}                        
			}
			long pos=0;
			int lnum=0;
			// enterMolIndexesForOpen set an index only for a single-number answer. Its start
			// offset is positions[2*index] and its line number is linenums[index]; for example
			// record 3 (index 2) starts at positions[4].
			if (importedMoleculeIndex != -1) {
				pos = positions.size() > 0 ? positions.get(2*importedMoleculeIndex) : 0;
				lnum = linenums.size() > 0 ? linenums.get(importedMoleculeIndex) : 0;
			}

			try {
                            raf.seek(0);
                            fis = new java.io.FileInputStream(raf.getFD());
                            InputStream is = fis;
                            String misformat;
                            // The second stream gets the resolved format, with options joined by
                            // ':', so no detection is needed this time.
                            if (fmtopts[0] != null && fmtopts[1] != null) {
                                    misformat = fmtopts[0] + ":" + fmtopts[1];
                            } else {
                                misformat = fmtopts[0];
                            }
                            mis = new MolInputStream(is, misformat, null, f.getPath());
                            if ( molPanel.getUserSettings().getSaveGUIPropertiesInMRV() ) {
                                // imp is still the importer from the examining pass, whose global
                                // properties are offered only when the user setting for GUI
                                // properties is on.
                                MPropertyContainer gbc = imp.getGlobalProperties();
                                if (gbc !=null && gbc.size()>0) {
                                    String msg = "The input file includes GUI settings for Marvin.\n"+
                                                 "Are you sure to overwrite current settings with "+
                                                 "the input file stored ones?";
                                    String title = "Overwrite GUI settings";
                                    int r= JOptionPane.showConfirmDialog(molPanel,
                                                                            msg, title,
                                                                            JOptionPane.YES_NO_OPTION);
                                    if ( r == JOptionPane.YES_OPTION ) {
                                        molPanel.setGlobalGUIProperties(gbc);
                                    }
                                }
                            }            
                            if  (nmols > 1) {
				// A single chosen record is read by seeking the new importer straight to it, and
				// the file stays current. Otherwise MolFragLoader reads the range, with "1-n" when
				// the answer was empty, and the file is cleared because the canvas no longer
				// matches one record.
				if (importedMoleculeIndex != -1) {
                                    imp = MolLoader.createImporter(mis, fmtopts[1], debug);
                                    imp.getRecordReader().seek(pos, lnum, importedMoleculeIndex);
                                    FreeLoadSave freeLoadSave = new FreeLoadSave();
                                    MDocument doc = freeLoadSave.readDocument(imp);
                                    if (doc != null) {
                                        o = (Molecule) doc.getMainMoleculeGraph();
                                    }
                                    setMoleculeFile(f);
                                    molPanel.setFile(f);                    
				} else {
                                    MolImporter importer = new MolImporter(
                                        mis, misformat
                                    );
                                    MolFragLoader loader = new MolFragLoader(importer);
                                    IntRange range;
                                    if (!molindexes.equals("")) {
                                            range = new IntRange(molindexes);
                                    } else {
                                            range = new IntRange("1-"+nmols);
                                    }
                                    loader.setRange(range);
                                    o = loader.loadFrags();
                                    importer.close();
                                    setMoleculeFile(null);
                                    molPanel.setFile(null);
				}
                            } else {
                                // A one-record file is read directly and stays the current file.
                                imp = MolLoader.createImporter(mis, fmtopts[1], debug);
                                FreeLoadSave freeLoadSave = new FreeLoadSave();
                                MDocument doc = freeLoadSave.readDocument(imp);
                                if (doc != null) {
                                    o = (Molecule) doc.getMainMoleculeGraph();
                                }
                                setMoleculeFile(f);
                                molPanel.setFile(f);
			}
			} catch ( Exception ex ) {
				// The message also shows the record selection; the recent-files entry is removed
				// only for a one-record file.
				molPanel.getErrorDisplay().error("Cannot read molecule "+ filename +". "+molindexes, ex);
				setMoleculeFile(null);
				if ( nmols == 1 ) {
					molPanel.removeRecentFile(f);
				}
				return true;
			}
		} catch (FileNotFoundException ex) {
			JOptionPane.showMessageDialog(molPanel,
										 "File " + f.getName() + " not found",
										 "File not found",
										 JOptionPane.ERROR_MESSAGE);
			molecule = null;
			setMoleculeFile(null);
			molPanel.removeRecentFile(f);
			return true;
		} catch (IOException ex) {
			molPanel.getErrorDisplay().error("Cannot import file " + f.getName(), ex);
			molecule = null;
			setMoleculeFile(null);
			molPanel.removeRecentFile(f);
			return true;
		}
		// Reached after every successful branch; the panel prepares the loaded structure, and the
		// reaction flag follows it for later saves.
		molecule = (Molecule)o;
		molPanel.prepareMol(molecule);
		moleculeIsReaction = ((Molecule)o).isReaction();
		return true;
	}

	/**
	 * Counts records with the same examination that open uses, filling in a format guessed from
	 * the path if none is set. It returns -1 when reading fails.
	 */
	private long countRecordsInFile(File f) {
		LongVector positions =  new LongVector();
		try {
			java.io.FileInputStream fis = new java.io.FileInputStream(f);
			InputStream pis = new ProgressMonitorInputStream(molPanel, "Examining "+f.getPath(), fis);
			if (getFormat() == null) {
				setFormat(MFileFormatUtil.getUnguessableFormat(f.getPath()));
			}
			MolInputStream mis = new MolInputStream(pis, getFormat(), null, f.getPath());
			MRecordImporter mi = MolLoader.createImporter(mis, null, debug);
			positions = examine(mi, null, false);
			fis.close();
			return positions.size()/2;
		} catch (IOException ioex) {
			System.err.println("Cannot count records in the file");
			return -1;
		}
	}

	/**
	 * Builds the export output while askOptions is set, then checks the target file. An existing
	 * multi-record file offers replace, overwrite, append or another file; a missing file gives
	 * SAVE_RECREATE. Any failure during export is reported, and the method returns SAVE_CANCEL
	 * with the molecule cleared.
	 */
	private int prepareSaving(File f) {
        if ( askOptions ) {
			Molecule mol = molecule;
			moleculeFooterStr = null;
			moleculeStr = null;
			moleculeHeaderStr = null;
			moleculeFooterData = null;
			moleculeData = null;
			moleculeHeaderData = null;
                        fragmentsAsMolStringOrData=null;
			// With no chosen format, the molecule's own input format is used.
			if (getFormat() == null) {
				setFormat(mol.getInputFormat());
			}
                        // check if format proper for the molecule
                        if ( mol.getDim() <= 2 && (
                                  getFormat().equals("xyz") ||
                                  getFormat().equals("pov")
                        ) ) {
                            String msg =
                                "Are you sure you want to save this 2D structure in "+
                                    getFormat().toUpperCase() +" format?!?";
                            int r = JOptionPane.showConfirmDialog(molPanel, msg,
                                "Don't save a 2D molecule in a 3D format",
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE );
                            if ( r != JOptionPane.YES_OPTION ) {
                                    return r == JOptionPane.NO_OPTION ? SAVE_NO : SAVE_CANCEL;
                            }
                        }
                        try {
                            int res = MULTI_MOLECULE_SAVE_AS_ONE_STRUCTURE;
                            // The export module produces three parts: open gives the header,
                            // convert the body and close the footer.
                            MolExportModule cv = MFileFormatUtil.createExportModule(getFormat());
                            if (cv == null) {
                                    throw new Exception("Cannot load export module for `"+getFormat()+'\'');
                            }
                            Object o1;
                            if ( molPanel.getSaveGlobalGUIProperties() && cv instanceof MrvExport ) {
                                    MPropertyContainer gp = molPanel.getGlobalGUIProperties();
                                    ((MrvExport)cv).setGlobalGUIProperties(gp);
                            }
                            // For pdf, display properties taken from the panel are appended to the
                            // format string passed to open.
                            if ( getFormat().equals("pdf") ) {
                                o1 = cv.open(getFormat()+createExportDisplayProperties(getFormat(),mol));
                            } else {
                                o1 = cv.open(getFormat());
                            }
                            Object o2 = null;
                            // A single-fragment structure in the name format is converted through
                            // FreeLoadSave; a null result falls through to the normal paths.
                            if ( getFormat().equals(MFileFormat.NAME.getName()) && mol.getFragCount(1) == 1 ) {
                                FreeLoadSave freeLoadSave = new FreeLoadSave();
                                o2 = freeLoadSave.convert(cv, mol);
                            }
                            // With several fragments the user chooses how to save them. If the
                            // format lacks this flag there are only two options, and answer 1
                            // means separate files, so it is remapped to 2. The code treats -1 as
                            // a cancel.
                            if (o2 == null && mol.getFragCount(1) > 1) {
                                List<String> opts = new ArrayList<String>();
                                opts.add("Save as a single file containing all structures together");
                                MFileFormat format = MFileFormatUtil.getFormat(getFormat());
                                if (format.isFlagSet(6144L)) {
                                    opts.add("Save as a single file containing all structures separately");
                                }
                                opts.add("Save all structures as separate files (if filename_idx.format exists this option will overwrite it!)");
                                res = MessagePanel.showOptionDialog(molPanel, "Saving multiple structures...", 
                                        "The canvas contains multiple structures, please select how to handle them.", 
                                        opts.toArray(new String[0]), opts.get(0));
                                if (res == -1) {
                                    return SAVE_CANCEL;
                                } 
                                if (opts.size() == 2 && res == 1) {
                                    res = MULTI_MOLECULE_SAVE_MULTIPLE_FILES;
                                }
                            }
                            if (res == MULTI_MOLECULE_SAVE_AS_ONE_STRUCTURE) {
                                o2 = cv.convert(mol);
                            }
                            // Each fragment gets its own export module, but only the bodies are
                            // kept and joined, for example "A" and "B" giving "AB". The outer
                            // module's header and footer wrap the joined bodies later.
                            if (res == MULTI_MOLECULE_SAVE_MULTIPLE_STRUCTURE) {
                                o2 = null;
                                Molecule toFrag = mol.cloneMoleculeWithDocument();
                                Molecule[] frags = (Molecule[]) toFrag.findFrags(mol.getClass(), 1);
                                for (int i = 0; i < frags.length; ++i) {
                                    MolExportModule export = null;
                                    try {
                                        export = MFileFormatUtil.createExportModule(getFormat());
                                        if ( getFormat().equals("pdf") ) {
                                            export.open(getFormat()+createExportDisplayProperties(getFormat(), mol));
                                        } else {
                                            export.open(getFormat());
                                        }
                                        Object o = export.convert(frags[i]);
                                        if (o instanceof String) {
                                            if (o2 == null) {
                                                o2 = new String();
                                            }
                                            o2 = ((String)o2).concat((String)o);
                                        } else if (o instanceof byte[]) {
                                            if (o2 == null) {
                                                o2 = new byte[0];
                                            }
                                            // Joins the bytes by allocating the summed length and
                                            // copying the earlier bytes first, then the new
                                            // fragment's bytes.
                                            byte[] newo2 = new byte[((byte[])o2).length + ((byte[])o).length];
                                            System.arraycopy(o2, 0, newo2, 0, ((byte[])o2).length);
                                            System.arraycopy(o, 0, newo2, ((byte[])o2).length, ((byte[])o).length);
                                            o2 = newo2;
                                        }
                                    } finally {
                                        if (export != null) {
                                            export.close();
                                        }
                                    }
                                }
                            }
                            // Each fragment becomes a complete file body: header, body and footer,
                            // with missing parts treated as empty. The method returns at once with
                            // SAVE_MORE_FILE_FROM_FRAGS, before the existing-file checks.
                            if (res == MULTI_MOLECULE_SAVE_MULTIPLE_FILES) {
                                Molecule toFrag = mol.cloneMoleculeWithDocument();
                                Molecule[] frags = (Molecule[]) toFrag.findFrags(mol.getClass(), 1);
                                fragmentsAsMolStringOrData= new Object[frags.length];
                                for (int i = 0; i < frags.length; ++i) {
                                    MolExportModule export = null;
                                    Object o1frag =null;
                                    Object o2frag =null;
                                    Object o3frag =null;
                                    try {
                                        export = MFileFormatUtil.createExportModule(getFormat());
                                        if ( molPanel.getSaveGlobalGUIProperties() && export instanceof MrvExport ) {
                                            MPropertyContainer gp = molPanel.getGlobalGUIProperties();
                                            ((MrvExport)export).setGlobalGUIProperties(gp);
                                        }
                                        if ( getFormat().equals("pdf") ) {
                                            o1frag = export.open(getFormat()+createExportDisplayProperties(getFormat(), mol));
                                        } else {
                                            o1frag = export.open(getFormat());
                                        }
                                        o2frag = export.convert(frags[i]);
                                    } finally {
                                        if (export != null) {
                                            o3frag = export.close();
                                        }
                                    }
                                    if (o2frag  instanceof String) {
                                        if (o3frag == null) {
                                            o3frag = "";
                                        }
                                        if (o1frag == null) {
                                            o1frag = "";
                                        }
                                        StringBuilder b = new StringBuilder();
                                        b.append(o1frag).append(o2frag).append(o3frag);
                                        fragmentsAsMolStringOrData[i] = b.toString();
                                    } else if (o2frag instanceof byte[]) {
                                        if (o3frag == null) {
                                            o3frag = new byte[0];
                                        }
                                        if (o1frag == null) {
                                            o1frag = new byte[0];
                                        }
                                        byte[] frag = new byte[((byte[])o1frag).length 
                                                + ((byte[])o2frag).length 
                                                + ((byte[])o3frag).length];
                                        System.arraycopy(o1frag, 0, frag, 0, ((byte[])o1frag).length);
                                        System.arraycopy(o2frag, 0, frag, ((byte[])o1frag).length, ((byte[])o2frag).length);
                                        System.arraycopy(o3frag, 0, frag, ((byte[])o1frag).length+((byte[])o2frag).length
                                            , ((byte[])o3frag).length);
                                        fragmentsAsMolStringOrData[i] = frag;
                                    }
                                }                            
                                return SAVE_MORE_FILE_FROM_FRAGS;
                            }
                            // A String body fills the string trio; any other result, null
                            // included, fills the byte trio.
                            Object o3 = cv.close();
                            if ( o2 != null  && o2 instanceof String) {
                                moleculeHeaderStr = (String)o1;
                                moleculeStr = (String)o2;
                                moleculeFooterStr = (String)o3;
                            } else {
                                moleculeHeaderData = (byte[])o1;
                                moleculeData = (byte[])o2;
                                moleculeFooterData = (byte[])o3;
                                // exports insertHeader for empty molecule
                                // not usable for binary formats
                                if ( moleculeData != null ) {
                                    if ( moleculeHeaderData == null ) {
                                        moleculeHeaderData = new byte[0];
                                    }
                                    if ( moleculeFooterData == null ) {
                                        moleculeFooterData = new byte[0];
                                    }
                                }
                            }
                        } catch (SecurityException sex) {
                            // A SecurityException gets the panel's firewall error; both failure
                            // paths notify the panel and cancel the save.
                            molPanel.getErrorDisplay().firewallError(sex, null);
                            molPanel.callback("setFileFromLoadSave", this);
                            molecule = null;
                            return SAVE_CANCEL;
                        } catch (Throwable ex) {
                            molPanel.getErrorDisplay().error("Cannot convert molecule to `"+getFormat()+"\' format", ex);
                            molPanel.callback("setFileFromLoadSave", this);
                            molecule = null;
                            return SAVE_CANCEL;
                        }
                }
                // Only existing files are checked; the format list below names the formats for
                // which the user gets record-level choices.
                if ( f.exists() ) {
                    String fmt = getFormat();
                    // A gzip file holds the records of its inner format.
                    if (fmt.startsWith("gzip:")) {
                            fmt = fmt.substring(5);
                    }
                        // todo: fmt should consider bf2 etc. subformats too!!! use isSubformatOf()?
                    if ( ! (
                            fmt.equals("cml") ||
                            fmt.equals("mrv") ||
                            fmt.equals("sdf") ||
                            fmt.equals("cssdf") ||
                            fmt.equals("rdf") ||
                            fmt.equals("csrdf") ||
                            fmt.equals("smiles") ||
                            fmt.equals("abbrevgroup") ||
                            fmt.equals("smarts") ||
                            fmt.equals("cxsmiles") ||
                            fmt.equals("cxsmarts") ||
                            fmt.equals("inchi") ||
                            fmt.equals("name")
                        ) ) {
                            // For other formats, saveAs asks before overwriting, and "No" gives
                            // SAVE_NO so the chooser returns. A plain save overwrites without
                            // asking.
                            if (command[I_CMD].equals("saveAs")) {
                                int mode = JOptionPane.showConfirmDialog(molPanel,
                                                              "File " + f.getName() + " exists. Overwrite?",
                                                              "File exists",
                                                              JOptionPane.YES_NO_OPTION,
                                                              JOptionPane.WARNING_MESSAGE
                                );
                                return mode == JOptionPane.YES_OPTION ? SAVE_OVERWRITE : SAVE_NO;
                            }
                            return SAVE_OVERWRITE;
                    }
                    // countRecordsInFile returns -1 on a read error, which takes the single-record
                    // branch below.
                    long rcount = countRecordsInFile(f);
                    String message = "The file " + f.getName() + " already exists.\n\nDo you want to:";
                    if (rcount > 1) {
                            message = "The file " + f.getName() + " is an existing multimolecule file.\n" +
                                    "\nDo you want to:";
                            if (f.equals(getMoleculeFile())) {
                                    // the file currently opened
                    String[] options = {"Replace the whole file",
                                                            "Overwrite the current structure in the file",
                                                            "Overwrite another structure in the file",
                                                            "Append structure to the existing file",
                                                            "Save changes to another file"};
                                    // A closed dialog gives an index matched by no case and falls
                                    // through to SAVE_CANCEL.
                                    int res = MessagePanel.showOptionDialog(molPanel, "Overwrite", message, options, options[0]);
                                    // Example: the answer "Overwrite the current structure" has
                                    // index 1 and gives SAVE_SAMERECORD, which overwrites the
                                    // imported record without asking for a number.
                                    switch (res) {
                                            case 0: return SAVE_RECREATE;
                                            case 1: return SAVE_SAMERECORD;
                                            case 2: return SAVE_OVERWRITE;
                                            case 3: return SAVE_APPEND;
                                            case 4: return SAVE_NO;
                                    }
                            } else {
                    String[] options = {"Replace the whole file",
                                                            "Overwrite a single structure in the file",
                                                            "Append structure to the existing file",
                                                            "Save changes to another file"};
                                    int res = MessagePanel.showOptionDialog(molPanel, "Overwrite", message, options, options[0]);
                                    // For a file other than the opened one, "Overwrite a single
                                    // structure" gives SAVE_OVERWRITE, which makes sdfOverwrite
                                    // ask for the record number.
                                    switch (res) {
                                            case 0: return SAVE_RECREATE;
                                            case 1: return SAVE_OVERWRITE;
                                            case 2: return SAVE_APPEND;
                                            case 3: return SAVE_NO;
                                    }
                            }
                    } else {
                    String[] options = {"Replace existing file",
                                                            "Save changes to another file",
                                                            "Append structure to existing file"};
                        int res = MessagePanel.showOptionDialog(molPanel, "Overwrite", message, options, options[0]);
                        // Index 1 here is "Save changes to another file". Clearing askOptions
                        // keeps the prepared export for the next chooser pass.
                        if ( res == 1 ) {
                                askOptions = false;
                        }
                        switch (res) {
                                case 0: return SAVE_RECREATE;
                                case 1: return SAVE_NO;
                           case 2: return SAVE_APPEND;
                        }
                }
                // Any answer not matched above, such as a closed dialog, cancels the save.
                return SAVE_CANCEL;
        }
        // Reached when the file does not exist yet, so it is written from scratch.
        return SAVE_RECREATE;
	}
        
        private String createExportDisplayProperties(String fileFormat, Molecule mol) {
            // Merges the panel's user settings, its global GUI properties and its bounds into one
            // image-export parameter string for the document.
            return ImageExportUtil.createImageExporterParameter(
               ImageExportUtil.mergeProperties(
                    molPanel.getUserSettings(),
                    molPanel.getGlobalGUIProperties(),
                    molPanel.getBounds()),
                fileFormat, mol.getDocument());
        }

	private int confirmOverwrite(File f) {
            // Used for saveAll and saveMore: an existing file is overwritten only after "Yes";
            // otherwise the result is SAVE_NO, so the chooser reopens.
            if ( f.exists() ) {
                    int mode = JOptionPane.showConfirmDialog(molPanel,
                                                                                                     "File " +
                                                                                                     f.getName() +
                                                                                                     " exists. Overwrite?",
                                                                                                     "File exists",
                                                                                                     JOptionPane.YES_NO_OPTION,
                                                                                                     JOptionPane.WARNING_MESSAGE
                            );
                    return mode == JOptionPane.YES_OPTION ? SAVE_OVERWRITE : SAVE_NO;
            } else {
                    return SAVE_RECREATE;
            }
	}

        private byte[] binMolData() {
            // Joins header, body and footer bytes. All three must be non-null; prepareSaving makes
            // sure of that whenever the byte body is set.
            byte[] data = new byte[moleculeHeaderData.length + moleculeData.length +
                    moleculeFooterData.length];
            System.arraycopy(moleculeHeaderData, 0, data, 0, moleculeHeaderData.length);
            System.arraycopy(moleculeData, 0, data, moleculeHeaderData.length, moleculeData.length);
            System.arraycopy(moleculeFooterData, 0, data, moleculeHeaderData.length + moleculeData.length,
                    moleculeFooterData.length);
            return data;
        }

	private boolean save(File f) {
            StringBuffer sb = new StringBuffer();
            // A pdf is always written from scratch, whatever mode was chosen.
            if (format.equals("pdf")) {
                saveMode = SAVE_RECREATE;
                }
            switch (saveMode) {
                // Both overwrite modes replace one record in place; sdfOverwrite asks for the
                // record number only in SAVE_OVERWRITE mode.
                case SAVE_OVERWRITE:
                case SAVE_SAMERECORD:
                    if (moleculeStr != null) {
                        return sdfOverwrite(f, moleculeStr, null);
                    }
                    return sdfOverwrite(f, null, binMolData());
                // Writes a new file with whichever of the three string parts are present, or with
                // the joined bytes.
                case SAVE_RECREATE:
                    if (moleculeStr != null) {
                        if (moleculeHeaderStr != null) {
                            sb.append(moleculeHeaderStr);
                        }
                        if (moleculeStr != null) {
                            sb.append(moleculeStr);
                        }
                        if (moleculeFooterStr != null) {
                            sb.append(moleculeFooterStr);
                        }
                        return simpleWrite(f, sb.toString(), false);
                    }
                    return simpleWrite(f, binMolData(), false);
                case SAVE_APPEND:
                    // saveas handling
                    if ( getOpenedFile() != null 
                            && f != null 
                            && !f.equals(getOpenedFile()) ) {
                            importedMoleculeIndex = Math.round(countRecordsInFile(f));
                    }
                    if (moleculeStr != null) {
                        // Without a footer, the body is appended after making sure the file ends
                        // with a line break. The break style is read from the first line, and the
                        // file's last eol.length() bytes are compared with it. An empty file gets
                        // no leading break.
                        if (moleculeFooterStr == null) {
                            // find eol
                            String eol = null;
                            try {
                                RandomAccessFile raf = new RandomAccessFile(f, "r");
                                if (raf.length() != 0) {
                                    eol = findEOL(raf);
                                    if (eol != null) {
                                        long pos = raf.length()-eol.length();
                                        raf.seek(pos);
                                        byte [] bb = new byte [eol.length()];
                                        if (raf.read(bb)==-1 || !new String(bb).endsWith(eol)) {
                                                // no eol at the last line
                                                sb.append("\n");
                                        }
                                    } else {
                                        sb.append("\n");
                                    }
                                }
                                raf.close();
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                            }
                            sb.append(moleculeStr);
                            if ( eol != null ) {
                                return simpleWrite(f, sb.toString(), true, eol);
                            } else {
                                return simpleWrite(f, sb.toString(), true);
                            }
                        } else {
                            // With a footer, appending works only for formats whose flags mark
                            // them as XML; any other format returns false.
                            MFileFormat[] mff = MFileFormatUtil.findFormats(getFormat(), 0, 0);
                            boolean isXml = (mff[0].getFlags() & 0x4000L) != 0;
                            if (isXml) {
                                return appendToXml(f);
                            } else {
                                return false;
                            }
                        }
                    } else {
                        // Binary output can be appended only when there is no footer.
                        if ( moleculeFooterData.length == 0 ) {
                            return simpleWrite(f, moleculeData, true);
                        }                        
                        else {
                            throw new RuntimeException("saving binary format " +
                                "with footer is not supported");
                        }
                    }
                case SAVE_MORE_FILE_FROM_FRAGS:
                    // Each fragment goes to its own file, with an index inserted before the last
                    // dot. Example: "/d/mol.sdf" becomes "/d/mol_1.sdf" and "/d/mol_2.sdf", and a
                    // path without a dot gets "_1" at the end.
                    int i;
                    boolean written = true;
                    for (i = 0; i < fragmentsAsMolStringOrData.length; i++) {
                        String filePath = f.getAbsolutePath();
                        if (filePath.lastIndexOf(".") != -1) {
                            filePath = filePath.substring(0,filePath.lastIndexOf("."))
                                +"_"+(i+1)+filePath.substring(filePath.lastIndexOf("."));
                        } else {
                            filePath += "_" + (i+1);
                        }
                        File fragFile = new File(filePath);
                        String str=null;
                        byte[] bytes = null;
                        if (fragmentsAsMolStringOrData[i] instanceof String) {
                            str = (String) fragmentsAsMolStringOrData[i];
                        } else if (fragmentsAsMolStringOrData[i] instanceof byte[]) {
                            bytes = (byte[]) fragmentsAsMolStringOrData[i];
                        }
                        if (str != null) {
                            written &= simpleWrite(fragFile, str, false);
                        } else if (bytes != null){
                            written &= simpleWrite(fragFile, bytes, false);
                        }
                    }
                    // written stays true only when every file was written; i always equals the
                    // length once the loop has finished.
                    return written && (i >= fragmentsAsMolStringOrData.length);
                default:
                    return false;
            }
	}


        /**
         * Adds one more record to an existing XML file. It examines the records, copies the file's
         * line-break style and inserts what is needed for a root wrapper. Then it places the new
         * molecule just before the next '<' after the last record, or appends it at the end of the
         * file.
         */
        private boolean appendToXml(File f) {
            RandomAccessFile raf=null;
            LongVector positions = new LongVector();
            try {
                    java.io.FileInputStream fis = new java.io.FileInputStream(f);
                    InputStream pis = new ProgressMonitorInputStream(molPanel, "Examining "+f.getPath(), fis);
                    MolInputStream mis = new MolInputStream(pis, getFormat(), null, f.getPath());
                    MRecordImporter mi = MolLoader.createImporter(mis, null, debug);

                    positions =  examine(mi, null, false);
                    fis.close();

                    raf = new RandomAccessFile(f, "rw");
                    raf.seek(0);
                    String eol = findEOL(raf);
                    if (eol == null) {
                        eol = SYSTEM_EOL;
                    }
                    raf.seek(0);
                    // Only a header-aware reader gives the XML declaration and root element this
                    // method needs; with any other reader it returns true here without writing.
                    if (!(mi.getRecordReader() instanceof MHeaderReader)) {
                        raf.close();
                        return true;
                    }
                    MHeaderReader hreader = (MHeaderReader) mi.getRecordReader();
                    String xmlhdr = hreader.getXmlDeclarationHeader();
                    StringBuffer insertsb = new StringBuffer();
                    String rootElement = hreader.getRootElement();
                    long insrtpos = 0;
                    if (xmlhdr != null && xmlhdr.length() > 0) {
                        // With a declaration but no root element, "<cml>" goes before the first
                        // '<' after the declaration. Example: a 21-character declaration followed
                        // by "\n<" is scanned from offset 20, and after one step back the insert
                        // lands at offset 22, right before '<'.
                        if (rootElement == null) {
                            insrtpos = xmlhdr.length();
                            raf.seek(insrtpos - 1);
                            int b = -1;
                            while ((b = raf.read())!=-1 && (char)b != '<') {
                                insrtpos++;
                            }
                            if (insrtpos > xmlhdr.length()) {
                                insrtpos--;
                            }
                            insertsb.append("<cml>\n");
                        }
                    } else {
                        // Without a declaration, the prepared header is inserted whole when there
                        // is no root element, or only the part before "<cml" when a root element
                        // exists.
                        if (rootElement == null) {
                            insertsb.append(moleculeHeaderStr);
                        } else {
                            int x = moleculeHeaderStr.indexOf("<cml");
                            insertsb.append(moleculeHeaderStr.substring(0,x));
                        }
                    }
                    String enc=Encoding.DEFAULT.name();
                    long oldlength = raf.length();
                    if (insertsb.length() > 0) {
                        StringBuffer sb = replaceEOL(insertsb.toString(), eol);
                        replaceFileContents(raf, insrtpos, insrtpos, sb.toString().getBytes(enc), false);
                    }
                    long newlength = raf.length();
                    // The inserted length is added to the last record's end offset so that the
                    // offset still points at the same byte after the insertion.
                    long diff = newlength - oldlength;
                    {
                        long lasttagendpos = positions.get(positions.size()-1);
                        lasttagendpos += diff;
                        if (lasttagendpos != newlength) {
                            long pos = lasttagendpos;
                            raf.seek(pos);
                            int b= -1;
                            while ((b=raf.read())!=-1 && (char)b != '<') {
                                pos++;
                            }
                            StringBuffer molsb = new StringBuffer();
                            // If the last record is directly followed by '<', a line break is
                            // added first. The prepared footer is added only when the root element
                            // is not "cml".
                            if (pos == lasttagendpos) {
                                molsb.append("\n");
                            }
                            molsb.append(moleculeStr);
                            if (rootElement == null || !rootElement.equals("cml")) {
                                molsb.append(moleculeFooterStr);
                            }
                            StringBuffer sb = replaceEOL(molsb.toString(), eol);
                            replaceFileContents(raf, pos, pos, sb.toString().getBytes(enc), false);
                            raf.close();
                            return true;
                        }
                    }
                    // the last record ends at the end of the file
                    StringBuffer sb = new StringBuffer();
                    sb.append(moleculeStr);
                    sb.append(moleculeFooterStr);
                    raf.close();
                    simpleWrite(f, sb.toString(), true, eol);
                    return true;
            } catch (Exception ex) {
                int r = JOptionPane.showConfirmDialog(molPanel,
                        "Cannot read file " + f.getName() + " in " + getFormat() + " format.\n" +
                        "Overwrite?", "Cannot read file",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );
                // If the file cannot be read, a confirmed overwrite writes the body string alone
                // as the whole file.
                if (r == JOptionPane.YES_OPTION) {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException ex2) {
                        }
                    }
                    return simpleWrite(f, moleculeStr, false);
                }
                return false;
            }
        }

        /**
         * Replaces one record of an existing file by offsets. It finds the record boundaries,
         * converts text to the file's line-break style, asks which record to replace, and writes
         * the new data between that record's start and end. It returns false on cancel or write
         * error.
         */
        private boolean sdfOverwrite(File f, String molstr, byte[] moldata) {
                RandomAccessFile raf=null;
                LongVector positions = new LongVector();
                boolean encapsulated=false;
                byte[] data;
                try {
                        java.io.FileInputStream fis = new java.io.FileInputStream(f);
                        InputStream pis = new ProgressMonitorInputStream(molPanel, "Examining "+f.getPath(), fis);
                        if (getFormat() == null) {
                                setFormat(MFileFormatUtil.getUnguessableFormat(f.getPath()));
                        }
                        MolInputStream mis = new MolInputStream(pis, getFormat(), null, f.getPath());
                        MRecordImporter mi = MolLoader.createImporter(mis, null, debug);
                        positions = examine(mi, null, false);
                        fis.close();
                        // An encapsulated reader means the records sit inside an outer stream, so
                        // binary data cannot replace one record there; see the full-file branch
                        // below.
                        encapsulated = mi.getRecordReader().getEncapsulatedReader()!=null;
                        raf = new RandomAccessFile(f, "rw");
                        raf.seek(0);
                        if (molstr != null) {
                            String eol = findEOL(raf);
                            if (eol == null) {
                                eol = SYSTEM_EOL;
                            }
                            // replaceEOL always ends the text with one line break; for header
                            // readers it is cut off again. Example: "abc\n" with "\r\n" becomes
                            // "abc\r\n" and then "abc".
                            StringBuffer molstr2 = replaceEOL(molstr, eol);
                            if (mi.getRecordReader() instanceof MHeaderReader) {
                                int n = molstr2.length();
                                molstr2.setLength(n-eol.length());
                            }
                            molstr = molstr2.toString();
                            data = molstr.getBytes(Encoding.DEFAULT.name());
                        }
                        else {
                            data = moldata;
                        }
                } catch (Exception ex) {
                        // If the existing file cannot be parsed, a confirmed overwrite replaces
                        // the whole file with the new content.
                        int r = JOptionPane.showConfirmDialog(molPanel,
                                                      "Cannot read file " + f.getName() + " in " + getFormat() + " format.\n" +
                                                      "Overwrite?",  "Cannot read file",
                                                      JOptionPane.YES_NO_CANCEL_OPTION,
                                                      JOptionPane.WARNING_MESSAGE
                        );
                        if (r == JOptionPane.YES_OPTION) {
                                if (raf != null) {
                                        try {
                                                raf.close();
                                        } catch (IOException ex2) {
                                        }
                                }
                                if (molstr != null) {
                                    return simpleWrite(f, molstr, false);
                                }
                                return simpleWrite(f, moldata, false);
                        }
                        return false;
                }
                if (encapsulated && moldata !=null) {
                    // More than one record (positions.size() > 2) needs confirmation, because the
                    // whole file will be replaced.
                    if (positions.size() > 2) {
                        int r = JOptionPane.showConfirmDialog(molPanel,
                                "Overwriting a single structure in an existing "+
                                        getFormat()+" file is not implemented.\n"+
                                "You will lose "+(positions.size()/2)+" records "+
                                        "by overwriting the file.\n"+
                                "Proceed?", "Cannot save into multimolecule file",
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE
                        );
                        if (r != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                    return simpleWrite(f, moldata, false);
                }
                int nmols = positions.size() / 2;
                int k = 0;
                String msg;
                if (nmols > 1) {
                        msg = "\nThe file contains " + nmols + " molecules.\n\n"
                                + "Please enter molecule record number\n"
                                + "to overwrite";
                        // The default record is the imported one when doing a plain save or when
                        // writing to the opened file; otherwise it is -1, meaning none. Only
                        // SAVE_OVERWRITE asks, and a cancel or a missing default stops here.
                        k = !command[I_CMD].equals("save") && !f.equals(getOpenedFile()) ? -1 : importedMoleculeIndex;
                        if ( saveMode == SAVE_OVERWRITE ) {
                                k = enterMolIndex(msg+" (1-"+nmols+")", "Enter position", nmols, k);
                        }
                        if ( k < 0 ) {
                                return false;
                        }
                }
                long start = 0, end = 0;
                // With no records, start and end are both 0, so the data goes in at the start of
                // the file.
                if ( nmols > 0 ) {
                        start = positions.get(k*2);
                        end = positions.get(k*2+1);
                }
                try {
                    // The format flag decides whether replaceFileContents treats the data as
                    // binary.
                    boolean binary = MFileFormatUtil.getFormat(getFormat())
                        .isFlagSet(8L);
                    replaceFileContents(raf, start, end, data, binary);
                        raf.close();
                } catch (IOException ex) {
                        molPanel.getErrorDisplay().error("Cannot write file " + f.getName(), ex);
                        return false;
                }
                // Stored so that a later save of this file replaces the same record again.
                importedMoleculeIndex = k;
                return true;
        }

        private StringBuffer replaceEOL(String str, String eol) {
            // Turns each '\n' into eol and makes sure the text ends with one eol. Example: "a\nb"
            // with "\r\n" gives "a\r\nb\r\n". A '\r' already in the text is copied as it is.
            StringBuffer newBuf = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                int c = str.charAt(i);
                newBuf.append(c == '\n' ? eol : String.valueOf((char)c));
            }
            if (!str.endsWith("\n")) {
                newBuf.append(eol);
            }
            return newBuf;
        }

	private String findEOL(RandomAccessFile raf) throws IOException {
		// Reads from the current position up to the first '\r' or '\n'. A following different
		// break character makes a two-character ending, so "\r\n" and "\n\r" are pairs while
		// "\r\r" gives "\r". The file position moves forward, so callers seek again afterward. It
		// returns null if there is no break.
		String eol = "";
		int c;
		while ((c = raf.read()) != -1) {
			if (c == '\r' || c == '\n') {
				eol += String.valueOf((char)c);
				int cc = raf.read();
				if ((cc == '\r' || cc == '\n') && cc != c) {
					eol += String.valueOf((char)cc);
				}
				break;
			}
		}
		if ( eol.length() == 0 ) {
			eol = null;
		}
		return eol;
	}

    private String inputDialog(String message, String title, int defi) {
        // A non-negative defi is shown to the user one-based, and the preview opens at that
        // record.
        String s = (defi >= 0)?String.valueOf(defi+1):null;
        JPanel contentPanel = new JPanel();
        CellConstraints cc = new CellConstraints();
        // Form grid: the message sits above the input field on the left, and the preview spans all
        // five rows on the right.
        contentPanel.setLayout(new FormLayout(
            new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC
            },
            new RowSpec[] {
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0),
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0)
            }
        ));
        JTextArea text = new JTextArea();
        text.setText(message);
        text.setEditable(false);
        text.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        contentPanel.add(text, cc.xy(1, 1));
        JTextField inputField = new JTextField();
	inputField.setText(s);
        contentPanel.add(inputField, cc.xy(1, 3));
        // The preview needs a path, so the panel's file is taken when none is set; this also sets
        // this instance's molecule file.
        if (getMoleculeFile() == null) {
            setMoleculeFile(molPanel.getFile());
        }
        MoleculeViewer mw;
        if (defi >= 0) {
            mw = new MoleculeViewer(getMoleculeFile().getPath(), defi);
        } else {
            mw = new MoleculeViewer(getMoleculeFile().getPath());
        }
        contentPanel.add(mw, cc.xywh(3, 1, 1, 5));
	int v = JOptionPane.showConfirmDialog(
            molPanel, contentPanel, title, JOptionPane.OK_CANCEL_OPTION, 
                            JOptionPane.QUESTION_MESSAGE, null
	);
	String value = null;
	if (v == JOptionPane.OK_OPTION) {
            value = inputField.getText();
	}
	// The preview is cleared after the dialog closes. The raw text is returned on OK, and null on
	// cancel.
	mw.clear();
        return value;
    }

	/**
	 * Parses comma-separated numbers and ranges into sorted, unique, zero-based indexes. Ranges
	 * are clamped to the valid records, and single numbers out of range are only warned about.
	 * Example with 12 records: "4-7,9,11" gives 3,4,5,6,8,10. A cancel returns true with icells
	 * null; bad or empty input returns false, so the caller asks again.
	 */
	private boolean enterMoreMolIndex(int nmols) {
            icells=null;
            String s = inputDialog(
		"\nThe file contains " + nmols + " molecules.\n\n"
                + "Please enter molecule record numbers\n"
		+ "to save (min: 1 max: "+nmols+").\n\n( e.g.: 4-7,9,11 )",
		"Molecule record to save", -1
		);
            if (s == null) {
		return true;
            }
            StringTokenizer stk=new StringTokenizer(s, ",");
            try {
                Set<Integer> scells = new TreeSet<Integer>();
                while ( stk.hasMoreTokens() ) {
                    String tk = stk.nextToken();
                    int x = tk.indexOf("-");
                    if (x > -1) {
                        // A token starting with '-' leaves an empty start, and parseInt rejects
                        // it, so the whole answer counts as invalid.
                        int start = Integer.parseInt(tk.substring(0, x)) - 1;//=min
                        int end = Integer.parseInt(tk.substring(x+1)) - 1;//=max
                        if (start < 0) {
                                start = 0;	//min
                        }
                        if (end >= nmols) {
                                end = nmols - 1;	//max
                            }
                        for (int i = start; i <= end; ++ i) {
                            scells.add(i);
                    }
                    } else {
                        int index = Integer.decode(tk).intValue() - 1;
                        if (0 <= index && index < nmols) {
                                scells.add(index);
                                } else {
                                        System.err.println("Warning:" + (index+1) + " is out of range (1-" + nmols + ").");
                                  }
                            }
                    }
                if ( scells.size() <= 0 ) {
                    return false;
                }
                icells = new int[scells.size()];
                Iterator<Integer> it=scells.iterator();
                for (int i = 0; i < icells.length; i++) {
                    icells[i] = it.next().intValue();
                }
                return true;
                } catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(null, "Invalid input number(s)",
													   "Input warning", JOptionPane.WARNING_MESSAGE);
			return false;
                }
		}

	/**
	 * Asks until the answer is a record number between 1 and nmols and returns it zero-based, for
	 * example "3" gives 2. A cancel returns -1, and text that is not a number just repeats the
	 * question.
	 */
	private int enterMolIndex(String msg, String title,
							  int nmols, int defi) {
            int k;
            do {
		try {
                    String s = inputDialog(msg, title, defi);
                    if (s == null) {
                        return -1;
                    }
                    k = Integer.parseInt(s) - 1;
                } catch (NumberFormatException ex) {
                    k = -1;
                }
            } while (k < 0 || k >= nmols);
		return k;
		}

	/**
	 * Checks a record selection for opening and returns the raw text, or null on cancel; an empty
	 * answer means all records. Ranges may leave either end open: "-3" is 1 to 3, and with 50
	 * records "30-" is 30 to 50. A single number also sets importedMoleculeIndex.
	 */
	private String enterMolIndexesForOpen(String msg, String title,
							  int nmols, int defi) {
                    /*
                     * number[/number] for example: -50 will open the first 50
                     * structures; 30- will open the structures 30-50
                     * (if there are 50 structures); 5,7 will open structures
                     * 5 and 7
			*/

		String s = null;
            boolean valid;
		
            do {
		try {
                    s = inputDialog(msg, title, defi);
                    if (s == null) {
                        return null;
                    }
                    // check for the input validity
                    valid = true;
                    // check only if 1 range is given
                    // and all ranges if there are more then 1
                    StringTokenizer stk = new StringTokenizer(s, ",");
                    // A single token is checked on its own branch, and the loop below is skipped;
                    // with several tokens the loop checks every one of them.
                    if (stk.countTokens() == 1) {
                        String tk = stk.nextToken().trim();
                        int x = tk.indexOf("-");
                        if ( x < 0) {
                            int index = Integer.decode(tk).intValue();
                            if ( index > 0 && nmols >= index  ) {
                                importedMoleculeIndex = index - 1;
                            } else {
                                JOptionPane.showMessageDialog(null,
										"Warning: " + index + " is out of range (1-" + nmols + ").",
										"Input warning",
										JOptionPane.WARNING_MESSAGE);
                                valid = false;
                            }
                        } else {
                            // single range
                            String str = tk.substring(0, x);
                            int start = (str.length() > 0) ?
                                            Integer.parseInt(str) : 1;
                            if ( start > nmols ) {
                                JOptionPane.showMessageDialog(null,
                                    "Warning: " + start + " is out of range (1-" +
                                    nmols + ").", "Input warning",
                                    JOptionPane.WARNING_MESSAGE
                                );
                                valid = false;
                            } else {
                                str = tk.substring(x+1);
                                int end = (str.length() > 0) ?
                                                        Integer.parseInt(str) : nmols;
                                if ( start <= 0 || end > nmols ) {
                                    JOptionPane.showMessageDialog(null,
                                        "Warning: " + start +
                                            " is out of range (1-" + nmols + ").",
                                        "Input warning",
                                        JOptionPane.WARNING_MESSAGE
                                            );
                                    valid = false;
                                    }
                                }
                            }
                    }
                    // if rest of the tokens are missing this loop is skipped
                    while ( stk.hasMoreTokens() && valid ) {
                        String tk = stk.nextToken().trim();
                        int x = tk.indexOf("-");
                        if ( x > -1 ) {
                            // range {number]-[number]
                            String str = tk.substring(0, x);
                            int start = (str.length() > 0) ?
                                            Integer.parseInt(str) : 1;
                            str = tk.substring(x+1);
                            int end = (str.length() > 0) ?
                                            Integer.parseInt(str) : nmols;

                            if ( start <= 0 || end > nmols ) {
                                JOptionPane.showMessageDialog(null,
									"Warning: " + start + " is out of range (1-" + nmols + ").",
									"Input warning",
									JOptionPane.WARNING_MESSAGE );
                                valid = false;
                            }
                        } else {
                            int index = Integer.decode(tk).intValue();
                            if ( index > 0 && nmols >= index  ) {
                                    //ok
                            } else {
                                JOptionPane.showMessageDialog(null,
									"Warning: " + index + " is out of range (1-" + nmols + ").",
									"Input warning",
									JOptionPane.WARNING_MESSAGE );
                                valid = false;
                            }
                        }
                    }
                    if (valid) {
                        // OK stream is valid check # of mols to load, eg: 1-110
                        // because maxsize is 100
                        IntRange range;
                        if (s.equals("")) {
                                // eg read molecules from 1 up to maximum
                            range = new IntRange("1-"+nmols);
                        } else {
                            range = new IntRange(s);
                            range.setMaxCount(nmols);
                        }
                        // No more than 100 records may be loaded: with 150 records, an empty
                        // answer means "1-150", which fails here and asks again.
                        if ( range.size() > 100 ) {
                                JOptionPane.showMessageDialog(null,
                                            "Warning: the number of records you specified " +
											"is too high; the maximum number of molcules " +
											"to load is 100.",
                                            "Input warning",
											JOptionPane.WARNING_MESSAGE );
                            valid = false;
                            }
                    }
                    } catch (NumberFormatException ex) {
                        JOptionPane.showMessageDialog(null, "Invalid input number(s). ",
                                    "Input warning",
													  JOptionPane.WARNING_MESSAGE);
                        valid = false;
                    }

            } while (!valid);
            return s;
    }

    /**
     * Returns two offsets per record, its start and its end, and fills linenums when it is given.
     * With setformat, the format becomes the chain of recognized formats from the outer reader
     * inward, joined by ':'.
     */
    private LongVector examine(MRecordImporter imp, IntVector linenums, 
            boolean setformat) 
        throws MolFormatException, IOException {
        MRecordReader rr = imp.getRecordReader();
        LongVector positions = rr.detectRecordPositions(linenums);
        if ( setformat ) {
            // A compressed file keeps its wrapper in front, e.g. "gzip:sdf", so a save
            // compresses again.
            for (MRecordReader rr1 = rr; rr1 != null;
                                rr1 = rr1.getEncapsulatedReader()) {
                setFormat(rr1 == rr ? rr1.getRecognizedFormat()
                          : getFormat() + ':' + rr1.getRecognizedFormat());
            }
        }
        return positions;
    }

    private File getMoleculeFile() {
        return moleculeFile;
    }

    /**
     * The file opened in the panel: the parent's on a worker thread, the panel's otherwise.
     */
    private File getOpenedFile() {
        return parent != null ? parent.getMoleculeFile() : molPanel.getFile();
    }

    private void setMoleculeFile(File moleculeFile) {
        this.moleculeFile = moleculeFile;
    }

    private String getFormat() {
        return format;
    }

    private void setFormat(String format) {
        this.format = format;
    }

    /**
     * When the save chooser's filter changes, a name whose extension fits another listed filter
     * but not the new one gets the new filter's extension, for example "a.mol" becoming "a.sdf"
     * under a filter whose extension is sdf. Names without an extension, or whose extension fits
     * no listed filter, are left alone.
     */
    private static class ExtensionHandler implements PropertyChangeListener {
                /**
                 * Listens to the filechooser changes to set the new extensions according to
                 * the filters.
                 */
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    JFileChooser chooser = (JFileChooser) evt.getSource();

                    if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
                        String fileName = getFileName(chooser);
                        if (fileName == null) {
                            return;
                        }
                        String ext = MFileFormatUtil.getFileExtensionLC(fileName);
                        if (ext == null) {
                            return;
                        }

                        FileFilter filter = chooser.getFileFilter();
                        File newFile = new File(chooser.getCurrentDirectory(), fileName);
                        if (filter instanceof MolFileFilter && !chooser.getFileFilter().accept(newFile)) {
                            if (isValidExtension(chooser, newFile)) {
                                String newExtension = ((MolFileFilter) filter).getExtension();

                                // Replaces the extension with the filter's one.
                                chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
                                        fileName.substring(0, fileName.lastIndexOf(ext) - 1) + "." + newExtension));
                            }
                        }
                    }
                }

                /**
                 * The accept-all filter is skipped, so only extensions that fit a structure filter
                 * count as known.
                 */
                private boolean isValidExtension(JFileChooser chooser, File file) {
                        FileFilter[] filters = chooser.getChoosableFileFilters();

                    for (int i = 0; i < filters.length; i++) {
                        if (filters[i] != chooser.getAcceptAllFileFilter() && filters[i].accept(file)) {
                            return true;
                        }
                    }
                    return false;
                }

                /**
                 * Finds the typed name: the selected file's name, then the text in a
                 * BasicFileChooserUI, then any getFileName method on another look and feel found
                 * by reflection. It returns null when none of these gives a String.
                 */
                private String getFileName(JFileChooser chooser) {
                    File file = chooser.getSelectedFile();
                    if (file != null && !file.isDirectory()) {
                        return file.getName();
                    }
                    if (file == null && chooser.getUI() instanceof BasicFileChooserUI) {
                        return ((BasicFileChooserUI) chooser.getUI()).getFileName();
                    }

                        try {
                            Method method = chooser.getUI().getClass()
                                .getMethod("getFileName");
                            if (method.getReturnType() != String.class) {
                                return null;
                            }
                            return (String) method.invoke(chooser.getUI());
                    } catch (SecurityException ignored) {
                    } catch (NoSuchMethodException ignored) {
                    } catch (IllegalArgumentException ignored) {
                    } catch (IllegalAccessException ignored) {
                    } catch (InvocationTargetException ignored) {
                        }

                    return null;
                }
    }

    /**
     * Remembers the last "molPosition" value sent by the open chooser's preview, parsed from its
     * string form; -1 means no position was reported.
     */
    private static class MolPositionListener implements PropertyChangeListener {

      static final int DEFAULT_POSITION = -1;
      
      private int molPosition = DEFAULT_POSITION;
      
      public int getMolPosition() {
          return molPosition;
      }
      
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
          if ("molPosition".equals(evt.getPropertyName())) {
              molPosition = Integer.parseInt(evt.getNewValue().toString());
          }
      }
      
    }
}

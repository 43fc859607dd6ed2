package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * Imports tables from the office table exchange format. It is a type marker for the
 * importer created by the component factory; no caller needs a member of it yet.
 */
public interface TableImporter {
}

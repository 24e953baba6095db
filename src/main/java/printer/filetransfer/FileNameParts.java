package printer.filetransfer;

/**
 * A printer file name split as FileUtils.parseFileName does: drive prefix ("E", may be null), base
 * name and extension with its dot (".GRF", may be null).
 */
public class FileNameParts {

    private final String prefix;
    private final String baseName;
    private final String extension;

    public FileNameParts(String prefix, String baseName, String extension) {
        this.prefix = prefix;
        this.baseName = baseName;
        this.extension = extension;
    }

    public String getPrefix() { return prefix; }
    public String getBaseName() { return baseName; }
    public String getExtension() { return extension; }

    /** E:LOGO.GRF */
    @Override
    public String toString() {
        return (prefix == null ? "" : prefix + ":") + baseName + (extension == null ? "" : extension);
    }

}

package quavelio.rararchiver.quavelio.rararchiver.item;

// One row of the file list: its index in the list, name, date, full path, and whether it is ticked.
public class RowItem {
    private int id;
    private String name;
    private String modifiedDate;
    private String path;
    private boolean isFile;
    /**
     * Changed only through setChecked, which the list's checkboxes call.
     */
    private boolean checked;

    /**
     * checked is not a parameter, so every new row starts unticked.
     */
    public RowItem(int id, String name, String modifiedDate, String path, boolean isFile) {
        this.id = id;
        this.name = name;
        this.modifiedDate = modifiedDate;
        this.path = path;
        this.isFile = isFile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public String getPath() {
        return path;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

package dk.zalnonia.rdp;

/**
 * One row of the key banner and menu setup lists: its name and whether it is ticked.
 */
public class DataModel {
    String name;
    boolean checked;

    DataModel(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }
}

package dk.zalnonia.rdp.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of the main menu. The ids are the numbers MainActivity.onItemSelected and
 * phoneActivity switch on.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

	static {
		addItem(new DummyItem("1", "Connect"));
		addItem(new DummyItem("2", "Configure"));
		addItem(new DummyItem("3", "Settings"));
		addItem(new DummyItem("7", "Net status"));
		addItem(new DummyItem("8", "Quick guide"));
		addItem(new DummyItem("9", "About"));
		addItem(new DummyItem("10", "Lock / Unlock"));
	}

	private static void addItem(DummyItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		/** The list shows an item by this text. */
		@Override
		public String toString() {
			return content;
		}
	}
}

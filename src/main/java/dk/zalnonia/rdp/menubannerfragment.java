package dk.zalnonia.rdp;

/**
 * The session menu's items, set up like the key banner: entries of myconfig.menu_a that start
 * with 'x' are shown, and the rows can be ticked, dragged and reset.
 */
public class menubannerfragment extends keybannerfragment {

	@Override
	String[] get_list() {
		return myconfig.get_menu_a_list();
	}

	@Override
	String[] entries() {
		return myconfig.menu_a;
	}

	@Override
	void change(int pos, boolean follow) {
		myconfig.change_menu(pos, follow);
	}

	@Override
	void reset() {
		myconfig.reset_menus();
	}
}

/*
 * Collects MenuItem and Element pieces into one horizontal row, growing its array by one per
 * append while tracking the tallest height and the total width. paint draws the pieces left to
 * right, each one vertically centered within maxHeight. elementCount counts only Element pieces. A
 * row holding just one Element is painted on its own, centered on the screen when its align is
 * 'c'.
 */
import javax.microedition.lcdui.Graphics;

public final class ElementRow {
	
	public int maxHeight;

	public int totalWidth;

	public Object elements[];

	public int elementCount;

	public ElementRow() {
	}

	public final void paint(Graphics g, int i, int j, int k, boolean flag) {
		// For a centered lone Element the passed x is ignored.
		if (elements.length == 1 && elementCount == 1) {
			Element element;
			if ((element = (Element) elements[0]).align == 'c')
				i = GameMain.screenWidth / 2 - element.width / 2;
			element.paint(g, i, j + maxHeight / 2 - element.height / 2, k,
					flag);
			return;
		}
		// MenuItems are drawn flush, while each Element gets one pixel on either side, matching
		// the 2 that each Element adds to totalWidth.
		for (int l = 0; l < elements.length; l++)
			if (elements[l] instanceof MenuItem) {
				MenuItem menuitem;
				(menuitem = (MenuItem) elements[l]).paint(g, 57, i, j
						+ maxHeight / 2 - menuitem.height / 2, false);
				i += menuitem.width;
			} else {
				Element element1 = (Element) elements[l];
				i++;
				element1.paint(g, i, j + maxHeight / 2 - element1.height / 2, k,
						flag);
				i += element1.width + 1;
			}

	}

	public final void addLine(MenuItem menuitem) {
		if (elements == null) {
			elements = new Object[1];
			elements[0] = menuitem;
			maxHeight = menuitem.height;
			totalWidth = menuitem.width;
			return;
		}
		// A lone Element is drawn without padding; once a piece follows it, it gets its 2 too.
		if (elements.length == 1 && elementCount == 1)
			totalWidth += 2;
		Object aobj[] = new Object[elements.length + 1];
		System.arraycopy(elements, 0, aobj, 0, elements.length);
		aobj[elements.length] = menuitem;
		if (maxHeight < menuitem.height)
			maxHeight = menuitem.height;
		totalWidth += menuitem.width;
		elements = aobj;
	}

	public final void addElement(Element element) {
		if (elements == null) {
			elements = new Object[1];
			elements[0] = element;
			maxHeight = element.height;
			totalWidth = element.width;
			elementCount = 1;
			return;
		}
		if (elements.length == 1 && elementCount == 1)
			totalWidth += 2;
		Object aobj[] = new Object[elements.length + 1];
		System.arraycopy(elements, 0, aobj, 0, elements.length);
		aobj[elements.length] = element;
		if (maxHeight < element.height)
			maxHeight = element.height;
		totalWidth += element.width + 2;
		elements = aobj;
		elementCount++;
	}
	
	/**
	 * Joins only the Element pieces, so a row without any gives "".
	 */
	public final String toString() {
		if (elementCount > 0) {
			StringBuffer stringbuffer = new StringBuffer();
			for (int i = 0; i < elements.length; i++)
				if (elements[i] instanceof Element)
					stringbuffer.append(((Element) elements[i]).toString());

			return stringbuffer.toString();
		} else {
			return "";
		}
	}
}

/*
 * Builds a text-input screen from a template string and sends what the user enters, after a
 * command prefix, through GameMain.sendCommand. applyTemplate strips the template, reads the field
 * count and the parenthesised options before the first '>', then shows either a Form of TextFields
 * (optionally with an emoji grid) or a single TextBox. commandAction handles OK (sanitize,
 * validate, send), insert and back, and the last two rebuild or edit the current screen. The inner
 * EmojiGrid shares selectedEmoji, the command set and the emojiGrid field with the form, and its
 * own thread polls keys and a tap countdown every 100 ms. insertEmoji appends the selected emoji
 * to field 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EmojiInputForm extends Form implements CommandListener
{
  	/**
  	 * The first 18 emojis are drawn from named frames and the other emojiCount-18 from the "face"
  	 * image strip; 6 groups of 9 cover 54.
  	 */
  	public static int emojiCount = 54;
	public boolean hideInsert = false;

	// 快捷键提示
	public StringItem hintItem;

	// 插入表情命令
	public Command insertCommand = new Command("插入", Command.OK, 1);
	// 返回文字输入命令
	public Command backCommand = new Command("返回输入", Command.BACK, 2);

	// 表情面板
	public volatile EmojiGrid emojiGrid;

	// UI
	public String prefix;
	/**
	 * The Form or TextBox built by the last applyTemplate; commandAction ignores events from any
	 * other screen.
	 */
	public Displayable currentScreen;
	public TextField[] fields;
	/**
	 * Template after stripping, reused to rebuild the screen when numeric input is rejected.
	 */
	public String rawTemplate;
	public boolean numericOnly = false;
	public boolean inEmojiMode = false;
	public boolean showEmojiPicker;
	public boolean useTextBox;

	// 选中的表情序号, -1表示未选中
	public int selectedEmoji = -1;
	// 为true时绘制黑色背景, 点击表情直接插入
	public boolean opaqueBackground = true;

	public Command okCommand = new Command("确定", Command.OK, 1);

	// 文本输入框模板
	public String originalText;

	public EmojiInputForm()
	{
		super(null);
		prefix = "";
		GameMain.pendingChatForm = null;
	}

	// 按模板构建输入界面并显示
	public final void applyTemplate(String template)
	{
		originalText = template;
		int fieldIndex = 0;
		// 标签分隔符(1e)分隔各个标签
		int commentPtr = template.indexOf(">");
		// Header up to and including the first '>'; with no '>' it is empty and the whole template
		// is stripped.
		String comment = template.substring(0, commentPtr + 1);
		// 表情模板, 去掉其中所有字符
		StringBuffer sb = new StringBuffer(template.substring(commentPtr + 1));

		// A 0x1b removes itself and the next character, and everything from '{' through '}' is
		// removed, so "ab{x}c" becomes "abc".
		boolean emoji = false;
		for (int i = 0; i < sb.length(); i++)
		{
			char c = 0;
			if ((c = sb.charAt(i)) == 0x1b)
			{
				sb.deleteCharAt(i);
				sb.deleteCharAt(i);
				i--;
				continue;
			}
			else if (c == '{')
			{
				emoji = true;
			}
			else if (c == '}')
			{
				emoji = false;
				sb.deleteCharAt(i);
				i--; 
			}

			if (emoji)
			{
				sb.deleteCharAt(i);
				i--;
			}
		}

		template = comment + sb.toString();
		rawTemplate = template;

		// 字段数
		int rs = template.indexOf('>');
		char c = template.charAt(6);
		int s = 0;
		// A digit '1'..'9' at index 6 gives the field count, and options start at 7. Anything else
		// means one field, with options starting at 6. For example, "......3(t:Hi)>" gives 3
		// fields.
		if ((c > '0' && c <= '9'))
		{
			c = (char) (c - '0');
			s = 7;
		}
		else
		{
			s = 6;
			c = 1;
		}
		// 最大字段数为9个
		fields = new TextField[c];
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = new TextField("", "", 500, TextField.ANY);
		}
		// max starts at 32 and is only used for the TextBox; a Form field's own limit changes only
		// through a length option.
		String title = "";
		String lastComment = null;
		numericOnly = false;
		boolean phone = false;
		int max = 32; // 最大长度
		// Each pass reads one option at s and then jumps past its ')', so options must lie before
		// the first '>'.
		while (s >= 0 && s < rs)
		{
			if (template.startsWith("(x:", s))
			{
				// The prefix is put before the entered text when it is sent.
				prefix = template.substring(s + 3, template.indexOf(')', s));
			}

			else if (template.startsWith("(t:", s))
			{
				title = template.substring(s + 3, template.indexOf(')', s));
			}
			else if (template.startsWith("(@)", s))
			{
				showEmojiPicker = true;
			}
			// 指定字段只能输入数字
			else if (template.startsWith("(num", s))
			{
				// numericOnly makes commandAction check each constrained field for digits on OK.
				fields[parseFieldIndex(template, s)].setConstraints(TextField.NUMERIC);
				numericOnly = true;
			}
			else if (template.startsWith("(phone", s))
			{
				fields[parseFieldIndex(template, s)].setConstraints(TextField.PHONENUMBER);
				phone = true;
			}
			else if (template.startsWith("(box)", s))
			{
				// With (box) the num/phone flags and the last length apply to one TextBox, and
				// field labels are not parsed.
				useTextBox = true;
			}
			else if (template.startsWith("(", s))
			{
				// (长度-序号): 指定字段的最大长度
				int p = template.indexOf('-', s);
				// A '-' found after this option's ')' belongs to a later option or the labels, so
				// the length ends at ')' instead. "(20-1)" sets field 1 to 20 characters, and
				// "(20)" sets field 0.
				if (p < 0 || p > template.indexOf(')', s))
				{
					p = template.indexOf(')', s);
				}
				// Integer.parseInt throws if the text before '-' or ')' is not a number.
				max = Integer.parseInt(template.substring(s + 1, p));
				fields[parseFieldIndex(template, s)].setMaxSize(max);
			}

			s = template.indexOf(')', s) + 1;
		}

		if (!useTextBox)
		{
			// Text after a 0x1f following '>' becomes a plain string shown under the fields.
			int p = template.indexOf(0x1f, rs);
			if (p > 0)
			{
				lastComment = template.substring(p + 1);
				template = template.substring(0, p);
			}

			// 按分隔符(1e)拆分各字段标签
			GameMain.textParser.startTokens(template, rs + 1, "\u001e");
			String tok;
			fieldIndex = 0;
			while ((tok = GameMain.textParser.nextToken()) != null)
			{
				if ((p = tok.indexOf(0x1d)) > 0)
				{
					fields[fieldIndex].setLabel(tok.substring(0, p));
					// 标签后为预设内容, 临时取消约束以便写入
					int c0 = fields[fieldIndex].getConstraints();
					fields[fieldIndex].setConstraints(TextField.ANY);
					fields[fieldIndex].setString(tok.substring(p + 1));
					fields[fieldIndex].setConstraints(c0);
				}
				else
				{
					fields[fieldIndex].setLabel(tok);
				}

				fieldIndex++;

				if (fieldIndex == fields.length) break;
			}

			Form f = new Form(title);

			for (int i = 0; i < fields.length; i++)
			{
				f.append(fields[i]);
			}

			// 最后的tip
			if (lastComment != null) f.append(lastComment);
			// 表情板
			if (showEmojiPicker)
			{
				// The grid constructor sets emojiGrid itself and starts its polling thread, which
				// ends any earlier grid's thread.
				emojiGrid = new EmojiGrid();
				hintItem = new StringItem("", "");
				f.append(emojiGrid);
				f.append(hintItem);
			}

			currentScreen = f;
		}
		else
		{
			// The TextBox takes all text after '>' as its title, with preset text after a 0x1d.
			TextBox tb = new TextBox(title, "", max, TextField.ANY);
			if (phone)
			{
				tb.setConstraints(TextField.PHONENUMBER);
			}
			else if (numericOnly)
			{
				tb.setConstraints(TextField.NUMERIC);
			}
			String token = template.substring(rs + 1);
			int p = 0;
			if ((p = token.indexOf(0x1d)) > 0)
			{
				tb.setTitle(token.substring(0, p));
				tb.setString(token.substring(p + 1));
			}
			else
			{
				tb.setTitle(token);
			}
			currentScreen = tb;
		}

		// OK is the only command at first; the grid swaps it for insert and back while it has
		// focus.
		currentScreen.addCommand(okCommand);
		currentScreen.setCommandListener(this);
		GameMain.setScreen(currentScreen);
	}

	private static int parseFieldIndex(String template, int s)
	{
		// 形如(长度-序号), 取')'前的一位数字作为字段序号
		int index = 0;
		// p points at the character before ')': "(20-1)" gives '1' after '-', so index 1; "(20)"
		// and "(num)" give 0.
		int p = template.indexOf(')', s) - 1;

		char c = template.charAt(p);
		if (c >= '0' && c <= '9' && template.charAt(p-1) == '-')
		{
			index = template.charAt(p) - '0';
		}

		return index;
	}

	public final void commandAction(Command command, Displayable d)
	{
		if (d != currentScreen) return;

		// OK is matched by label, not by object.
		if (okCommand.getLabel().equals(command.getLabel()))
		{
			// Switching the screen and clearing emojiGrid happen before validation, so a rejected
			// input rebuilds a fresh screen.
			GameMain.setScreen(GameMain.textParser);
			// The form is done: its grid's polling thread ends (a rebuild below makes a new grid).
			emojiGrid = null;

			// Fields are sanitized one by one and joined with 0x1e separators.
			String tail = null;
			if (useTextBox)
			{
				// 有效部分
				tail = sanitizeEmoji(((TextBox)currentScreen).getString());
			}
			else
			{
				tail = sanitizeEmoji(fields[0].getString());
				for (int i = 1; i < fields.length; i++)
				{
					tail += "\u001e" + sanitizeEmoji(fields[i].getString());
				}
			}

			// An empty entry with a prefix starting "chatfb" sends nothing.
			if ("".equals(tail) && prefix.startsWith("chatfb"))
				return;

			if (numericOnly && tail.length() > 0) 
			{
				for (int i = 0, f = 0; i < tail.length(); i++)
				{
					// Only the text of a numeric field counts: f follows the 0x1e separators.
					if (tail.charAt(i) == 0x1e)
					{
						f++;
					}
					else if ((useTextBox || fields[f].getConstraints() == TextField.NUMERIC) && (tail.charAt(i) < '0' || tail.charAt(i) > '9'))
					{
						// Rebuilding creates new empty fields, so the typed text is lost, and
						// originalText becomes the stripped template.
						applyTemplate(rawTemplate);
						return;
					}
				}
			}

			// For example prefix "say " and tail "hi" send "say hi"; when both are empty "?" is
			// sent.
			String str = prefix + tail;
			if ("".equals(str))
			{
				GameMain.sendCommand("?");
			}
			else
			{
				GameMain.sendCommand(str);
			}

			return;
		}

		// Insert is only acted on while the grid has focus.
		if (insertCommand.equals(command) && inEmojiMode)
		{
			insertEmoji();
			return;
		}

		// Back rebuilds the screen from the unstripped template but keeps field 0's text; other
		// fields start empty again.
		if (backCommand.equals(command))
		{
			// 还原
			String field0 = fields[0].getString();
			applyTemplate(originalText);
			fields[0].setString(field0);
			selectedEmoji = -1;
			return;
		}
	}

	public final void insertEmoji()
	{
		// Appends "{name}" to field 0: indices below 18 use faceNames, others "faceN" with N =
		// index-18, so 20 gives "{face2}"; a result over the field's max size is dropped.
		StringBuffer tail = new StringBuffer(fields[0].getString());

		tail.append('{');
		if (selectedEmoji < 18)
		{
			tail.append(GameMain.faceNames[selectedEmoji]);
		}
		else
		{
			tail.append("face").append(selectedEmoji - 18);
		}
		tail.append('}');

		if (tail.length() <= fields[0].getMaxSize())
		{
			fields[0].setString(tail.toString());
		}
	}

	/**过滤表情
	 * 去掉控制字符和不配对的括号, 未知的表情替换为{:-D}
	 */
	private static String sanitizeEmoji(String s)
	{
		StringBuffer ret = new StringBuffer(s);
		// Stack of open-brace positions, so nested pairs are matched innermost first.
		Vector brackets = new Vector();
		for (int i = 0; i < ret.length(); i++)
		{
			// Every character below 0x20 is removed, which includes CR and LF.
			if (ret.charAt(i) == '\n' || ret.charAt(i) == '\r' || ret.charAt(i) < 0x20)
			{
				ret.deleteCharAt(i);
				i--;
				continue;
			}

			if (ret.charAt(i) == '{')
			{
				brackets.addElement(new Integer(i));

				// '{'后的'.'换成'。'
				if (i != ret.length() - 1 && ret.charAt(i + 1) == '.')
				{
					ret.deleteCharAt(i + 1);
					ret.insert(i + 1, '。');
				}
			}
			else if (ret.charAt(i) == '}')
			{
				if (brackets.size() == 0)
				{
					ret.deleteCharAt(i);
					i--;
					continue;
				}

				// Pops the latest '{' to pair with this '}'.
				int start = ((Integer) brackets.lastElement()).intValue();
				brackets.removeElementAt(brackets.size() - 1);
				// 判断是否表情
				String emojiName = ret.toString().substring(start + 1, i);
				boolean isEmoji = false;
				for (int k = 0; k < GameMain.faceNames.length; k++)
				{
					if (emojiName.equals(GameMain.faceNames[k]))
					{
						isEmoji = true;
						break;
					}
				}
				try
				{
					int no;
					// Only face0 up to face(emojiCount-19) are accepted. "face" alone fails to
					// parse and is rejected.
					if (emojiName.startsWith("face") && (no = Integer.parseInt(emojiName.substring(4))) >= 0 && no < emojiCount - 18)
					{
						isEmoji = true;
					}
				}
				catch (NumberFormatException e)
				{
					isEmoji = false;
				}

				if (!isEmoji)
				{
					ret.delete(start, i + 1);
					ret.insert(start, "{:-D}");
					// i lands on the '}' of "{:-D}", so scanning resumes after it; "{xyz}" at 0
					// gives i = 4.
					i = start + 4;
				}

				continue;
			}
		}

		// Unmatched '{' are deleted from last to first so earlier stored positions stay valid.
		while (brackets.size() > 0)
		{
			ret.deleteCharAt(((Integer) brackets.lastElement()).intValue());
			brackets.removeElementAt(brackets.size() - 1);
		}

		return ret.toString();
	}

	// 表情显示板
	public final class EmojiGrid extends CustomItem implements Runnable
	{
		// 图标间距
		public int iconStep;
		// 单元格大小
		public int cellSize;
		// 格子数, 每格9个表情
		public int rowCount;
		// 水平摆放几列
		public int columns;

		// 表情图标左侧起点坐标x
		public int originX;

		public int contentWidth;

		public int contentHeight;

		// 光标所在格
		public int cursorRow;
		// 光标在格内的位置 [0~8]
		public int cursorCol;
		// 选中的是行, 否则是列
		public boolean selectingRow;

		/**
		 * The code's "row" is a 3x3 group of 9 emojis, and groups are laid out columns per line.
		 */
		public EmojiGrid()
		{
			super(null);
			
			// Example: width 240 gives 4 cells, capped to 3 columns, originX (240-177)/2 = 31, and
			// height 2*59+4 = 122.
			contentWidth = EmojiInputForm.this.getWidth();
			iconStep = 18 + 1;
			cellSize = 59;
			rowCount = 6;
			columns = contentWidth / cellSize > 3 ? 3 : contentWidth / cellSize;
			originX = (contentWidth - columns * cellSize) / 2;
			selectingRow = true;
			contentHeight = (((rowCount - 1) / columns) + 1) * cellSize + 4;

			lastKey = -1000;
			longKeyCount = 0;

			// The polling thread runs while this is the form's grid, so the form takes it first.
			emojiGrid = this;
			(new Thread(this)).start();
		}

		public final int getMinContentHeight()
		{
			return contentHeight;
		}

		public final int getMinContentWidth()
		{
			return contentWidth;
		}

		public final int getPrefContentHeight(int width)
		{
			return contentHeight;
		}

		public final int getPrefContentWidth(int height)
		{
			return contentWidth;
		}

		public final void paint(Graphics g, int w, int h)
		{
			if (opaqueBackground)
			{
				// 黑色背景
				g.setClip(0, 0, contentWidth, contentHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, contentWidth, contentHeight);
			}

			// The loop update places group r at x = originX + (r % columns) * cellSize and y = (r
			// / columns) * cellSize + 2, computed after row++.
			for (int row = 0, x = originX, y = 2; row < rowCount; row++, x = originX + row % columns * cellSize, y = (row / columns) * cellSize + 2)
			{
				// y是每行距离上方起点的距离
				g.setClip(0, 0, contentWidth, contentHeight);
				// 边框灰色效果
				g.setColor(0x5c615d);
				g.drawRect(x - 2, y - 2, cellSize, cellSize);

				// 聚焦时单元格边框高亮
				if (row == cursorRow)
				{
					g.setColor(0xff0000);
					g.drawRect(x - 1, y - 1, cellSize - 2, cellSize - 2);
				}

				// 图标
				for (int j = 0; j < 3; j++)
				{
					// Emoji number no = group*9 + line*3 + column; the loop stops at emojiCount.
					for (int i = 0, no = 0; i < 3 && (no = row * 9 + j * 3 + i) < emojiCount; i++)
					{
						if (no < 18)
						{
							GameMain.textParser.drawFrame(g, x + i * iconStep, y + j * iconStep, row * 9 + j * 3 + i, true);
						}
						else
						{
							// 从face图片中截取
							g.setClip(x + i * iconStep, y + j * iconStep, 18, 18);
							// The strip is shifted left by (no-18)*18 inside an 18x18 clip, so no
							// = 20 shows the tile at offset 36.
							g.drawImage(GameMain.getImage("face"),
								x + i * iconStep - (no - 18) * 18, y + j * iconStep, Graphics.TOP | Graphics.LEFT);
						}

						// While waiting for the second digit key, the other emojis of the cursor's
						// group show their key numbers 1 to 9.
						if (selectedEmoji >= 0 && cursorRow == row && no != selectedEmoji && !selectingRow)
						{
							GameMain.textParser.drawDigit(g, x + i * iconStep, y + j * iconStep, j * 3 + i + 1);
						}

						if (selectedEmoji == no)
						{
							// 选中框
							g.setClip(0, 0, contentWidth, contentHeight);
							g.setColor(0xec0be5);
							g.drawRect(x + i * iconStep, y + j * iconStep, 17, 17);
							g.setColor(0x000000);
							g.drawRect(x + i * iconStep - 1, y + j * iconStep - 1, 19, 19);
							g.drawRect(x + i * iconStep + 1, y + j * iconStep + 1, 15, 15);
						}
					}
				}
			}

			g.setClip(0, 0, contentWidth, contentHeight);
			g.setColor(0x000000);
			if (selectedEmoji >= 0)
			{
				// The hint is the two keys for the selection, e.g. group 1 cell 4 shows "25".
				hintItem.setText("快捷键：" + (cursorRow + 1) + (cursorCol + 1));
			}
			else
			{
				hintItem.setText("");
			}

		} // end paint

		// 最近按下的键, -1000表示无
		public int lastKey;
		// 点击后的倒计时, 减到1时插入表情
		public int longKeyCount;


		/**
		 * Only records the key; the polling thread handles it within about 100 ms, and a later key
		 * in the same interval replaces it.
		 */
		public final void keyPressed(int keyCode)
		{
			lastKey = keyCode;
		}

		// 数字键: 先选格, 再选格内表情并插入
		private void handleKey()
		{
			if (lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM9)
			{
				// 选择行
				if (selectingRow)
				{
					cursorRow = lastKey - Canvas.KEY_NUM1;
					if (cursorRow >= rowCount) cursorRow = rowCount - 1;
					selectingRow = false;
					// 立即显示行的选择
					selectedEmoji = cursorRow * 9 + cursorCol;
				}
				else
				{
					cursorCol = lastKey - Canvas.KEY_NUM1;
					selectingRow = true;
					// 设置选择项
					selectedEmoji = cursorRow * 9 + cursorCol;
					if (selectedEmoji >= emojiCount)
					{
						selectedEmoji = emojiCount - 1;
						cursorRow = rowCount - 1;
						// Past the last emoji the selection clamps to emoji emojiCount-1.
						cursorCol = emojiCount - cursorRow * 9 - 1;
					}
					insertEmoji();
				}
				repaint();
				return;
			}

			int action = GameMain.mapKey(lastKey);
			if (action == Canvas.FIRE)
			{
				insertEmoji();
				lastKey = -1000;
			}
		}

		/**
		 * 方向键移动光标, 返回false时焦点离开表情面板
		 */
		public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout)
		{
			// 首次进入面板, 选中第一个表情
			if (selectedEmoji == -1)
			{
				selectingRow = true;
				selectedEmoji = 0;
				cursorCol = 0;
				cursorRow = 0;
				repaint();
				currentScreen.removeCommand(okCommand);
				if (!hideInsert)
					currentScreen.addCommand(insertCommand);
				currentScreen.addCommand(backCommand);
				inEmojiMode = true;
				return true;
			}

			// 上: 上移一行图标
			if (dir == Canvas.UP)
			{
				// Up from cell 1 of group 3 with 3 columns gives cell -2, wrapping to cell 7 of
				// group 0; above the top the index goes negative and focus leaves.
				cursorCol -= 3;
				if (cursorCol < 0)
				{
					cursorRow -= columns;
					cursorCol += 9;
				}
			}

			// 下: 下移一行图标
			if (dir == Canvas.DOWN)
			{
				// Moving past the last emoji leaves the grid downward instead of moving.
				cursorCol += 3;
				if (cursorRow * 9 + cursorCol >= emojiCount)
				{
					// 越界, 不改变
					cursorCol -= 3;
					inEmojiMode = false;
					// Leaving the grid gives the form its OK command back, as leaving it upwards does.
					if (!hideInsert)
						currentScreen.removeCommand(insertCommand);
					currentScreen.removeCommand(backCommand);
					currentScreen.addCommand(okCommand);
					return false;
				}
				else if (cursorCol > 8)
				{
					if (cursorRow / columns == (rowCount - 1) / columns)
					{
						cursorCol -= 3;
					}
					else if (cursorRow / columns == (rowCount - 1) / columns - 1)
					{
						if (cursorRow + columns >= rowCount)
						{
							cursorRow = rowCount / columns * columns;
							cursorCol = 0;
						}
						else
						{
							cursorRow += columns;
							cursorCol -= 9;
						}
					}
					else
					{
						cursorRow += columns;
						cursorCol -= 9;
					}
				}
			}

			// 左: 移动表情图案
			if (dir == Canvas.LEFT)
			{
				// Left from a group's first column moves to the previous group's last column,
				// wrapping to the line above at the left edge.
				if (cursorCol % 3 == 0)
				{
					if (cursorRow % columns != 0)
					{
						cursorRow -= 1;
						cursorCol += 2;
					}
					else if (cursorCol == 0)
					{
						cursorRow -= 1;
						if (cursorRow < 0) // 行已回顶
							cursorRow = 0;
						else
							cursorCol = 8;
					}
					else
					{
						cursorRow = (cursorRow + columns - 1) >= rowCount ? rowCount - 1 : cursorRow + columns - 1;
						cursorCol -= 1;
					}
				}
				else
				{
					cursorCol -= 1;
				}
			}

			// 右: 移动表情图案
			if (dir == Canvas.RIGHT)
			{
				// Right on the last emoji keeps focus without moving.
				if (cursorRow * 9 + cursorCol == emojiCount - 1)
				{
					repaint();
					inEmojiMode = true;
					return true;
				}

				if (cursorCol % 3 == 2)
				{
					if (cursorRow % columns != columns - 1)
					{
						cursorRow += 1;
						cursorCol -= 2;
					}
					else if (cursorCol == 8) // 右边界
					{
						cursorRow += 1;
						if (cursorRow >= rowCount) // 行越界
							cursorRow = rowCount - 1;
						else
							cursorCol = 0;
					}
					else
					{
						cursorRow = (cursorRow - columns + 1) < 0 ? 0 : cursorRow - columns + 1;
						cursorCol += 1;
					}
				}
				else
				{
					cursorCol += 1;
				}
			}


			// The index is recomputed from group and cell after every move, then clamped to the
			// last emoji.
			selectedEmoji = cursorRow * 9 + cursorCol;
			if (selectedEmoji >= emojiCount)
			{
				selectedEmoji = emojiCount - 1;
				cursorRow = rowCount - 1;
				cursorCol = emojiCount - cursorRow * 9 - 1;
			}

			// 设置选择项目
			if (selectedEmoji < 0)
			{
				selectedEmoji = -1;
				repaint();
				if (!hideInsert)
					currentScreen.removeCommand(insertCommand);
				currentScreen.removeCommand(backCommand);
				currentScreen.addCommand(okCommand);
				inEmojiMode = false;
				return false;
			}
			repaint();
			inEmojiMode = true;
			return true;
		}

		public final void pointerPressed(int x, int y)
		{
			int[] point = new int[2];
			point[0] = x;
			point[1] = y;
			// 查询点选的表情位置并插入
			for (int row = 0, xoff = originX, yoff = 2; row < rowCount; row++, xoff = originX + row % columns * cellSize, yoff = (row / columns) * cellSize + 2)
			{
				for (int j = 0, no = 0; j < 3; j++)
				{
					for (int i = 0; i < 3 && (no = row * 9 + j * 3 + i) < emojiCount; i++)
					{
						if (GameMain.hitTest(point, xoff + i * iconStep, yoff + j * iconStep, 18, 18))
						{
							// With the opaque background a tap inserts at once; otherwise the
							// first tap selects and starts a countdown, and a second tap inserts.
							if (opaqueBackground) // 直接插入
							{
								selectedEmoji = no;
								cursorRow = row;
								cursorCol = j * 3 + i;
								insertEmoji();
								repaint();
							}
							else
							{
								// 选中
								if (selectedEmoji != no)
								{
									selectedEmoji = no;
									cursorRow = row;
									cursorCol = j * 3 + i;
									repaint();
									// Ten ticks of 100 ms: holding about 0.9 s inserts unless
									// pointerReleased clears it.
									longKeyCount = 10;
								}
								else // 再次点击已选中的表情则插入
								{
									insertEmoji();
								}
							}
							break;
						}
					}
				}
			}
		}

		public final void pointerReleased(int x, int y)
		{
			longKeyCount = 0;
		}

		public final void run()
		{

			// The thread ends once the form is done or rebuilt with a new grid.
			while (emojiGrid == this)
			{
				try
				{
					while (emojiGrid == this)
					{
						// 点击后倒计时结束时插入表情
						if (longKeyCount != 0)
						{
							// The insert happens on the tick where the countdown reaches 1, and
							// only with a selection.
							if (longKeyCount == 1)
							{
								if (selectedEmoji >= 0) insertEmoji();
							}
							longKeyCount--;
						}

						handleKey();
						lastKey = -1000;
						Thread.sleep(100);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	} // END EmojiGrid
 }

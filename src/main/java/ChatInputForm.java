/*
 * Turns a server message into an input screen and sends the user's text back. buildForm removes
 * ESC pairs and {…} spans from the message body. It then reads the options in parentheses in the
 * header before the first '>' and builds either one TextBox or a Form of TextFields, optionally
 * with an emoji picker. On OK, commandAction joins the fields with 0x1e, cleans each with
 * sanitizeText, checks any numeric fields, prepends prefix and passes the result to
 * GameMain.sendCommand. The inner EmojiCanvas and insertFace share selectedIndex, fields and
 * screen: the chosen face is appended to the first field as {name}, and control returns to screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatInputForm extends Form implements CommandListener {
	public boolean insertEnabled = false;
	/**
	 * Pixel offset subtracted from the y of the OK and Back labels that the emoji canvas draws.
	 */
	public int selectedCommandIndex = 0;
	public String prefix;
	public Displayable screen;
	public TextField fields[];
	public boolean hasEmoji;
	public boolean useTextBox;
	public boolean showHints;
	public Command insertCommand, backCommand, okCommand, emojiCommand;
	/**
	 * -1 means no face is chosen; 0..17 are built-in faces and 18 and up are cells of the "face"
	 * image strip.
	 */
	public int selectedIndex = -1;
	public EmojiCanvas emoji;
	// 表情总数：0~17是内置表情，其余对应face图片
	public static int emojiCount = 54;
	/**
	 * The stripped message, kept so the form can be rebuilt after invalid numeric input;
	 * sourceText keeps the unstripped message for the back command.
	 */
	public String rawText;
	public String sourceText;
	public boolean numericOnly = false;
	/**
	 * Gates insertCommand in commandAction.
	 */
	public boolean insertEnabledFlag = false;
	/**
	 * When set, the emoji canvas maps letter keys to digit, star and pound keys.
	 */
	public boolean letterKeysMode = false;

	public ChatInputForm() {
		super(null);
		showHints = true;
		insertCommand = new Command("插入", Command.SCREEN, 1);
		backCommand = new Command("返回输入", Command.BACK, 2);
		okCommand = new Command("确定", Command.SCREEN, 1);
		emojiCommand = new Command("表情", Command.BACK, 2);
		prefix = "";
		GameMain.pendingChatForm = null;
	}

	public final void buildForm(String message) {
		// 输入框的标题
		String title = "";
		sourceText = message;
		// The header up to and including the first '>' is kept as it is; without a '>', indexOf
		// gives -1, the header is empty and the whole message is the body.
		String str = message.substring(0, message.indexOf(">")+1);
		StringBuffer buff = new StringBuffer(message.substring(message.indexOf(">")+1));
		boolean flag = false;
		// 去掉转义序列以及{}中的内容
		for(int i=0; i<buff.length(); i++) {
			char ch = buff.charAt(i);
			if(ch == 27) {
				buff.deleteCharAt(i);
				buff.deleteCharAt(i);
				--i;
				continue;
			} else if(ch == '{') {
				flag = true;
			} else if(ch == '}') {
				flag = false;
				buff.deleteCharAt(i);
				--i;
			}
			if(flag) {
				buff.deleteCharAt(i);
				--i;
			}
		}
		str += buff.toString();

		/*
		 * message加载完毕
		 * 接下来解析message
		 */

		rawText = str;
		int i;
		// Options start after the field-count digit at index 6.
		int pos = 7;
		int end = str.indexOf('>');

		// 第7个字符是输入框的数量，没有时只有一个输入框
		char size = str.charAt(6);
		// A digit '1'..'9' at index 6 gives that many fields; anything else means one field, and
		// options start at index 6 instead.
		if(size>'0'&&size<='9') {
			size -= '0';
		} else {
			size = 1;
			pos = 6;
		}
		fields = new TextField[size];
		for(i=0; i<fields.length; i++) {
			fields[i] = new TextField("", "", 500, TextField.ANY);
		}

		numericOnly = false;
		boolean phone = false;
		// 默认限制字符数量是32个。
		int maxSize = 32;
		// 解析选项，确定使用TextBox，还是Form
		while(pos>=0 && pos<end) {
			if(str.startsWith("(x:", pos)) {
				prefix = str.substring(pos+3, str.indexOf(')', pos));
			} else if(str.startsWith("(t:", pos)) {
				title = str.substring(pos+3, str.indexOf(')', pos));
			} else if(str.startsWith("(@)", pos)) {
				hasEmoji = true;
			} else if(str.startsWith("(num", pos)) {
				// "(num-2)" makes field 2 numeric; without a "-digit" suffix, field 0 is affected.
				fields[parseSizeDigit(str, pos)].setConstraints(TextField.NUMERIC);
				numericOnly = true;
			} else if(str.startsWith("(phone", pos)) {
				fields[parseSizeDigit(str, pos)].setConstraints(TextField.PHONENUMBER);
				phone = true;
			} else if(str.startsWith("(box)", pos)) {
				useTextBox = true;
			} else if(str.startsWith("(", pos)) {
					int to = str.indexOf('-', pos);
					if(to < 0 || to > str.indexOf(')', pos))
						to = str.indexOf(')', pos);
					maxSize = Integer.parseInt(str.substring(pos+1, to));
					fields[parseSizeDigit(str, pos)].setMaxSize(maxSize);
			}
			pos = str.indexOf(')', pos)+1;
		}

		// TextBox path: the body after '>' is the title, optionally followed by 0x1d and the
		// initial text.
		if(useTextBox) {
			TextBox textBox = new TextBox(title, "", maxSize, TextField.ANY);
			if (phone) {
				textBox.setConstraints(TextField.PHONENUMBER);
			} else if (numericOnly) {
				textBox.setConstraints(TextField.NUMERIC);
			}
			str = str.substring(end+1);
			int index=str.indexOf(0x1d);
			// A separator at index 0 is not taken as one, so the whole body becomes the title.
			if(index>0) {
				textBox.setTitle(str.substring(0, index));
				textBox.setString(str.substring(index+1));
			} else {
				textBox.setTitle(str);
			}
			screen = textBox;
		} else {
			// Form path: text after a 0x1f becomes a footer string appended below the fields.
			pos = str.indexOf(0x1f, end);
			String footer = null;
			if(pos > 0) {
				footer = str.substring(pos+1);
				str = str.substring(0, pos);
			}
			// Body tokens are split by 0x1e, one per field in order; tokens beyond the field count
			// are ignored.
			GameMain.textParser.startTokens(str, end+1, "\u001e");

			i = 0;
			while((str = GameMain.textParser.nextToken()) != null) {
				int p = str.indexOf(0x1d);
				if(p > 0) {
					fields[i].setLabel(str.substring(0, p));
					int mode = fields[i].getConstraints();
					// Constraints are briefly set to ANY so that default text not matching NUMERIC
					// or PHONENUMBER is not refused by setString; the original mode is restored
					// afterwards.
					fields[i].setConstraints(TextField.ANY);
					fields[i].setString(str.substring(p+1));
					fields[i].setConstraints(mode);
				} else {
					fields[i].setLabel(str);
				}
				i++;
				if(i==fields.length)
					break;
			}

			Form displayForm= new Form(title);
			for(i=0; i<fields.length; i++) {
				displayForm.append(fields[i]);
			}

			if(footer != null)
				displayForm.append(footer);
			// Picker mode starts with the first face selected.
			if(hasEmoji) {
				emoji=new EmojiCanvas();
				displayForm.addCommand(emojiCommand);
				selectedIndex=0;
			}
			screen = displayForm;
		}

		// Both screen kinds get the OK command and this listener, so every result comes back
		// through commandAction.
		screen.addCommand(okCommand);
		screen.setCommandListener(this);

		GameMain.setScreen(screen);
	}

	// 表情选择画面：表情按9个一组排列，先按组号再按组内序号
	final class EmojiCanvas extends Canvas {
		public int scrollY = 0;
		public int canvasWidth = GameMain.screenWidth;
		public int cursorPage;
		public int cursorRow;
		/**
		 * Faces are 18 px wide and 19 px apart inside a cell; a cell is 59 px, which is 3*19+2.
		 */
		public int cellStep = 19;
		public int cellSize = 59;
		/**
		 * 6 groups of 9 faces give 54 slots, matching emojiCount.
		 */
		public int itemCount = 6;
		/**
		 * At most 3 groups per row, fewer on narrow screens, and gridX centres them: a width of
		 * 240 gives 3 columns and gridX=(240-177)/2=31.
		 */
		public int columns = canvasWidth/cellSize > 3 ? 3 : canvasWidth/cellSize;
		public int gridX = (canvasWidth-columns*cellSize)/2;
		/**
		 * True while the next digit key chooses a group; false while it chooses a face inside that
		 * group.
		 */
		public boolean awaitingColumn = true;
		/**
		 * The height of the group rows plus a hint line: 6 groups in 3 columns make 2 rows, so
		 * 118+fontHeight+4.
		 */
		public int contentHeight = ((itemCount-1)/columns+1)*cellSize+GameMain.fontHeight+4;
		/**
		 * -1000 marks that no key is pending.
		 */
		public int lastKeyCode = -1000;

		{
			setFullScreenMode(true);
		}

		public final void paint(Graphics g) {
			int screenWidth=GameMain.screenWidth, screenHeight=GameMain.screenHeight, fontHeight=GameMain.fontHeight;
			g.setFont(GameMain.font);
			// scrollY is clamped to 0 at the top and to screenHeight-contentHeight at the bottom;
			// content shorter than the screen is centred instead.
			if(scrollY>0) {
				scrollY=0;
			}
			if(scrollY<screenHeight-contentHeight&&screenHeight<contentHeight) {
				scrollY=screenHeight-contentHeight;
			}
			if(contentHeight<screenHeight) {
				scrollY=(screenHeight-contentHeight)/2;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Group j sits at column j%columns, row j/columns; the face in row i, column k has
			// index j*9+i*3+k, so j=4, i=1, k=2 gives 41.
			for (int j=0;j<itemCount;j++) {
				int x=gridX+j%columns*cellSize;
				int y=j/columns*cellSize+2+scrollY;
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x5c615d);
				g.drawRect(x-2, y-2, cellSize, cellSize);
				for (int i=0;i<3;i++) {
					for (int k=0;k<3;k++) {
						if (j*9+i*3+k<emojiCount) {
							// Faces from index 18 are cut from the "face" strip by clipping an
							// 18x18 window and shifting the strip left by (index-18)*18; index 20
							// shifts it 36 px.
							if(j*9+i*3+k<18) {
								GameMain.textParser.drawFrame(g, x+k*cellStep, y+i*cellStep, j*9+i*3+k, true);
							} else {
								g.setClip(x+k*cellStep, y+i*cellStep, 18, 18);
								g.drawImage(GameMain.getImage("face"), x+k*cellStep-(j*9+i*3+k-18)*18, y+i*cellStep, Graphics.TOP|Graphics.LEFT);
							}
							// Once a group is picked by digit, numbers 1..9 over its other faces
							// show the second shortcut key.
							if (selectedIndex>=0&&cursorPage==j&&j*9+i*3+k!=selectedIndex&&!awaitingColumn) {
								GameMain.textParser.drawDigit(g, x+k*cellStep, y+i*cellStep, i*3+k+1);
							}
							if (selectedIndex==j*9+i*3+k) {
								g.setClip(0, 0, screenWidth, screenHeight);
								g.setColor(0xec0be5);
								g.drawRect(x+k*cellStep, y+i*cellStep, 17, 17);
								g.setColor(0);
								g.drawRect(x+k*cellStep-1, y+i*cellStep-1, 19, 19);
								g.drawRect(x+k*cellStep+1, y+i*cellStep+1, 15, 15);
							}
						}
					}
				}
			}

			g.setClip(0, 0, canvasWidth, screenHeight);
			g.setColor(0);
			// The hint shows the two-digit shortcut, group then position, for the current
			// selection.
			if(showHints&&selectedIndex>=0&&!insertEnabled) {
				g.drawString("快捷键："+(cursorPage+1)+(cursorRow+1), 0, contentHeight-fontHeight-2+scrollY, Graphics.TOP|Graphics.LEFT);
			}
			int buttonTextWidth=GameMain.font.stringWidth("确定");
			GameMain.textParser.fillBox(g, 2, screenHeight-fontHeight-4, buttonTextWidth+12+16, fontHeight+4);
			GameMain.textParser.drawFrame(g, 6, screenHeight-19, 34, false);
			// 先画阴影，再画文字
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Each label is drawn twice, black offset by one pixel and then white, to give it a
			// shadow.
			g.drawString("确定", 27, screenHeight-fontHeight-selectedCommandIndex, Graphics.TOP|Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("确定", 26, screenHeight-fontHeight-1-selectedCommandIndex, Graphics.TOP|Graphics.LEFT);

			// The Back button is placed at the right edge with the same width as the OK button.
			int cx=canvasWidth-2-buttonTextWidth-12-16;
			GameMain.textParser.fillBox(g, cx, screenHeight-fontHeight-4, buttonTextWidth+12+16, fontHeight+4);
			GameMain.textParser.drawFrame(g, cx+4, screenHeight-19, 35, false);
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString("返回", cx+24+1, screenHeight-fontHeight-selectedCommandIndex, Graphics.TOP|Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("返回", cx+24, screenHeight-fontHeight-1-selectedCommandIndex, Graphics.TOP|Graphics.LEFT);
		}

		public final void keyPressed(int code) {
			lastKeyCode=code;
			// 全键盘的字母键映射为数字键
			if (letterKeysMode) {
				if (lastKeyCode=='u') {
					lastKeyCode=KEY_STAR;
				} else if (lastKeyCode=='j') {
					lastKeyCode=KEY_POUND;
				} else if (lastKeyCode=='m') {
					lastKeyCode=KEY_NUM0;
				} else if (lastKeyCode=='r') {
					lastKeyCode=KEY_NUM1;
				} else if (lastKeyCode=='t') {
					lastKeyCode=KEY_NUM2;
				} else if (lastKeyCode=='y') {
					lastKeyCode=KEY_NUM3;
				} else if (lastKeyCode=='f') {
					lastKeyCode=KEY_NUM4;
				} else if (lastKeyCode=='g') {
					lastKeyCode=KEY_NUM5;
				} else if (lastKeyCode=='h') {
					lastKeyCode=KEY_NUM6;
				} else if (lastKeyCode=='v') {
					lastKeyCode=KEY_NUM7;
				} else if (lastKeyCode=='b') {
					lastKeyCode=KEY_NUM8;
				} else if (lastKeyCode=='n') {
					lastKeyCode=KEY_NUM9;
				}
			}
			int action=GameMain.mapKey(lastKeyCode);
			// 数字快捷键：第一次选组，第二次选组内表情并插入
			if (lastKeyCode>=KEY_NUM1&&lastKeyCode<=KEY_NUM9) {
				if (awaitingColumn) {
					cursorPage=lastKeyCode-KEY_NUM1;
					if (cursorPage>=itemCount) {
						cursorPage=itemCount-1;
					}
					awaitingColumn=false;
					selectedIndex=cursorPage*9+cursorRow;
				} else {
					cursorRow=lastKeyCode-KEY_NUM1;
					awaitingColumn=true;
					selectedIndex=cursorPage*9+cursorRow;
					if (selectedIndex>=emojiCount) {
						selectedIndex=emojiCount-1;
						cursorPage=itemCount-1;
						cursorRow=emojiCount-cursorPage*9-1;
					}
					insertFace();
					GameMain.setScreen(screen);
				}
				repaint();
				lastKeyCode=-1000;
				return;
			}
			// UP scrolls by 5 px and moves up one face row. The top face rows of the top group row
			// stay put; from a group's top row it moves to the bottom row of the group above, so
			// page 4, row 1 becomes page 1, row 7.
			if (action==UP) {
				scrollY+=5;
				if (cursorPage<columns&&cursorRow<3) {
					repaint();
					lastKeyCode=-1000;
					return;
				}
				cursorRow-=3;
				if (cursorRow<0) {
					cursorPage-=columns;
					cursorRow+=9;
				}
			}
			// DOWN moves one face row down but never past the last face. From a group's bottom row
			// it moves to the group below; in the last group row it stays, and where no group lies
			// below it falls back to the first group of the last row.
			if (action==DOWN) {
				if (contentHeight>GameMain.screenHeight) {
					scrollY-=5;
				}
				cursorRow+=3;
				if (cursorPage*9+cursorRow>=emojiCount) {
					cursorRow-=3;
				} else if (cursorRow>8) {
					if (cursorPage/columns==(itemCount-1)/columns) {
						cursorRow-=3;
					} else if (cursorPage/columns==(itemCount-1)/columns-1) {
						if (cursorPage+columns>=itemCount) {
							cursorPage=itemCount/columns*columns;
							cursorRow=0;
						} else {
							cursorPage+=columns;
							cursorRow-=9;
						}
					} else {
						cursorPage+=columns;
						cursorRow-=9;
					}
				}
			}
			// LEFT moves one face left. From a group's left column it moves to the right column of
			// the group to the left. At the first group of a row, row 0 goes to the last face of
			// the previous group, and other face rows go to the line above in the rightmost group
			// of the same row.
			if (action==LEFT) {
				if (cursorRow%3==0) {
					if (cursorPage%columns!=0) {
						cursorPage--;
						cursorRow+=2;
					} else if (cursorRow==0) {
						cursorPage--;
						if (cursorPage<0) {
							cursorPage=0;
						} else {
							cursorRow=8;
						}
					} else {
						cursorPage=cursorPage+columns-1>=itemCount?itemCount-1:cursorPage+columns-1;
						cursorRow--;
					}
				} else {
					cursorRow--;
				}
			}
			// RIGHT mirrors LEFT and does nothing on the last face.
			if (action==RIGHT) {
				if (cursorPage*9+cursorRow==emojiCount-1) {
					repaint();
					lastKeyCode=-1000;
					return;
				}
				if (cursorRow%3==2) {
					if (cursorPage%columns!=columns-1) {
						cursorPage++;
						cursorRow-=2;
					} else if (cursorRow==8) {
						cursorPage++;
						if (cursorPage>=itemCount) {
							cursorPage=itemCount-1;
						} else {
							cursorRow=0;
						}
					} else {
						cursorPage=cursorPage-columns+1<0?0:cursorPage-columns+1;
						cursorRow++;
					}
				} else {
					cursorRow++;
				}
			}
			// The selection is recomputed from the cursor and clamped into 0..emojiCount-1.
			selectedIndex=cursorPage*9+cursorRow;
			if (selectedIndex>=emojiCount) {
				selectedIndex=emojiCount-1;
				cursorPage=itemCount-1;
				cursorRow=8;
			}
			if (selectedIndex<0) {
				selectedIndex=0;
				repaint();
			}
			// -7：右软键，-6：左软键
			if (lastKeyCode==-7) {
				GameMain.setScreen(screen);
			} else if (lastKeyCode==-6||action==FIRE) {
				insertFace();
				GameMain.setScreen(screen);
			}
			repaint();
			lastKeyCode=-1000;
		}

		public final void pointerPressed(int x, int y) {
			int[] point=new int[2];
			point[0]=x;point[1]=y;
			// Tapping an unselected face selects it, and tapping the selected face inserts it; the
			// break leaves only the innermost loop.
			for (int j=0;j<itemCount;j++) {
				int lx=gridX+j%columns*cellSize;
				int ly=j/columns*cellSize+2+scrollY;
				for (int i=0;i<3;i++) {
					for (int k=0;k<3;k++) {
						if (j*9+i*3+k<emojiCount) {
							if(GameMain.hitTest(point, lx+k*cellStep, ly+i*cellStep, 18, 18)) {
								if (selectedIndex!=j*9+i*3+k) {
									selectedIndex=j*9+i*3+k;
									cursorPage=j;
									cursorRow=i*3+k;
									repaint();
								} else {
									insertFace();
									GameMain.setScreen(screen);
								}
								break;
							}
						}
					}
				}
			}
			// The 60x30 areas at the bottom corners act as the OK button (insert and return) and
			// the Back button (return only).
			if (GameMain.hitTest(point, 0, GameMain.screenHeight-GameMain.fontHeight-4, 60, 30)) {
				insertFace();
				GameMain.setScreen(screen);
				return;
			}
			if (GameMain.hitTest(point, GameMain.screenWidth-60, GameMain.screenHeight-GameMain.fontHeight-4, 60, 30)) {
				GameMain.setScreen(screen);
			}
		}

		public final void pointerReleased(int x, int y) {
		}
	}

	/**
	 * Returns the single digit just before ')' when a '-' precedes it, so "(num-2)" gives 2 and
	 * "(20)" gives 0; only one digit is read.
	 */
	private static int parseSizeDigit(String str, int pos) {
		int i = str.indexOf(')', pos) - 1;
		char size = str.charAt(i);
		if(size>='0'&&size<='9'&&str.charAt(i-1) == '-') {
			return str.charAt(i)-'0';
		}
		else return 0;
	}

	public final void commandAction(Command c, Displayable d) {
		// 只处理当前输入画面的命令
		if(d == screen) {
			// 检查是否是确定命令
			if("确定".equals(c.getLabel())) {
				// The parser screen is shown first, so every later return leaves it in view unless
				// buildForm replaces it.
				GameMain.setScreen(GameMain.textParser);
				// 处理文字
				String str = null;
				if(useTextBox) {
					TextBox box = (TextBox)screen;
					str = sanitizeText(box.getString());
				} else {
					// Field texts are joined with 0x1e, the same separator used for the labels in
					// the message.
					str = sanitizeText(fields[0].getString());
					for (int i=1; i<fields.length; i++) {
						str = str +"\u001e"+ sanitizeText(fields[i].getString());
					}
				}

				if("".equals(str) && prefix.startsWith("chatfb"))
					return; // 该命令要求消息不为空

				// 数字输入只允许数字，否则重新显示输入框
				if(numericOnly && str.length()>0) {
					// Invalid input rebuilds the screen from rawText, which creates new fields and
					// drops what was typed. With a TextBox, every character is checked.
					for(int i=0, f=0; i<str.length(); i++) {
						// Only the text of a numeric field counts: f follows the 0x1e separators.
						if(str.charAt(i) == 0x1e) {
							f++;
						} else if((useTextBox || fields[f].getConstraints() == TextField.NUMERIC) && (str.charAt(i) < '0' || str.charAt(i) > '9')) {
							buildForm(rawText);
							return;
						}
					}
				}

				// 发送命令
				str = prefix+str;
				// If both prefix and text are empty, "?" is sent in place of an empty command.
				if("".equals(str)) {
					str = "?";
				}
				GameMain.sendCommand(str);
			}
			if(insertCommand.equals(c)&&insertEnabledFlag) {
				insertFace();
				return;
			}
			// Back rebuilds from the unstripped message, keeps only the first field's text and
			// clears the face selection.
			if(backCommand.equals(c)) {
				String str=fields[0].getString();
				buildForm(sourceText);
				fields[0].setString(str);
				selectedIndex=-1;
				return ;
			}
			// awaitingColumn is reset so that the first digit pressed on the picker chooses a
			// group.
			if(emojiCommand.equals(c)) {
				GameMain.setScreen(emoji);
				emoji.repaint();
				emoji.awaitingColumn = true;
			}
		}
	}

	// 把选中的表情以{名称}的形式追加到第一个输入框
	public final void insertFace() {
		// Index 20 appends "{face2}"; if the result is longer than the field's maximum size, the
		// field is left unchanged.
		String str=fields[0].getString()+'{';
		if(selectedIndex<18) {
			str+=GameMain.faceNames[selectedIndex];
		} else {
			str+="face"+(selectedIndex-18);
		}
		str+="}";
		if (str.length()<=fields[0].getMaxSize()) {
			fields[0].setString(str);
		}
	}

	// 去掉换行和控制字符，修正{}组合，不认识的表情替换为{:-D}。
	private static String sanitizeText(String byteText) {
		// vec is a stack of positions of unmatched '{'. A '.' right after '{' becomes '。', and a
		// '}' with no opener is removed.
		StringBuffer bufText = new StringBuffer(byteText);
		Vector vec = new Vector();
		int value;
		boolean exist;
		for(int i=0; i<bufText.length(); i++) {
			if(bufText.charAt(i)=='\n'||bufText.charAt(i)=='\r') {
				bufText.deleteCharAt(i);
				--i;
			} else if(bufText.charAt(i)<32) {
				bufText.deleteCharAt(i);
				--i;
			} else if(bufText.charAt(i) == '{') {
				vec.addElement(new Integer(i));
				if(i!=bufText.length()-1&&bufText.charAt(i+1)=='.') {
					bufText.deleteCharAt(i+1);
					bufText.insert(i + 1, '。');
				}
			} else if(bufText.charAt(i) == '}') {
				if(vec.size() == 0) {
					bufText.deleteCharAt(i);
					--i;
					continue;
				}
				value = ((Integer)vec.lastElement()).intValue();
				vec.removeElementAt(vec.size()-1);
				// The text between a matched pair must be a faceNames entry or "faceN" with N in
				// 0..emojiCount-19; otherwise the pair becomes "{:-D}", so "{face40}" becomes
				// "{:-D}", and i moves to its closing brace.
				String temp = bufText.toString().substring(value+1, i);
				exist = false;
				for(int j=0; j<GameMain.faceNames.length; j++) {
					if(temp.equals(GameMain.faceNames[j])) {
						exist = true;
						break;
					}
				}
				try {
					if(temp.startsWith("face")) {
						int faceIndex = Integer.parseInt(temp.substring(4));
						if(faceIndex >= 0 && faceIndex < emojiCount-18) {
							exist = true;
						}
					}
				} catch(NumberFormatException e) {
					exist = false;
				}
				if(!exist) {
					bufText.delete(value, i+1);
					bufText.insert(value, "{:-D}");
					i = value + 4;
				}
			}
		}
		// Leftover '{' are removed from last to first so the earlier stored positions stay valid.
		while(vec.size()>0) {
			bufText.deleteCharAt(((Integer)vec.lastElement()).intValue());
			vec.removeElementAt(vec.size()-1);
		}
		return bufText.toString();
	}
}

/*
 * A wrapping text field that edits its value in a separate form screen: activating it builds a
 * dialog holding an EditItem seeded with the current text, pattern, length limit and input flags,
 * and the confirm command copies the entered text back, posting a message to actionUrl when it
 * changed. When the input flags are exactly numeric, digit keys edit the value in place instead.
 * setText clamps values to maxLength and, in numeric mode, to maxValue. An optional tooltip is
 * drawn over the field once marked shown, with a timestamp and a TimeoutTask tracking its
 * lifetime.
 */
package unnamed;

public final class InputField extends WrapText implements MessageListener
{
	private FormScreen dialog;

	private String pattern = null;

	private int maxLength = 1000;

	private long maxValue = 1000000000000L;

	private boolean allowSpecialKeys = true;

	private boolean firstKeyPress = true;

	private String placeholder = null;

	/**
	 * onMessage tells confirm from cancel by the identity of this command.
	 */
	private final Command okButton     = new Command("确定", 4, 1);

	private final Command cancelButton = new Command("返回", 2, 0);

	private long lastChangeTime;

	/*
	 * cached scheduler allowing rescheduling for extending
	 * the lifetime of the tooltip.
	 */
	private WorkerTask pendingTimer;

	/*
	 * the widget containing the text being displayed as a tooltip
	 */
	private TextElement tooltipBox;

	/*
	 * the target navigated to when the text changes
	 */
	private String actionUrl;

	private boolean tooltipShown;

	/*
	 * whether the field takes focus and input
	 */
	private boolean blocking = true;

	private InputField(){
		super(16);
	}

	public InputField(final byte tag){
		this();
	}

	/**
	 * Static accessor for the timestamp set in onPrevChanged; 0 means no tooltip timer is pending.
	 */
	static long getLastChangeTime(final InputField f){
		return f.lastChangeTime;
	}

	/**
	 * State is cleared only while a timer is pending, so repeated calls do nothing; the next
	 * onPrevChanged then schedules a fresh TimeoutTask.
	 */
	private void resetTimer(){
		if(this.pendingTimer != null)
		{
			this.lastChangeTime = 0L;
			this.tooltipShown = false;
			this.pendingTimer = null;
		}
	}

	static boolean markTooltipShown(final InputField f){
		return f.tooltipShown=true;
	}

	@Override
	public final boolean isInteractive()
	{
		return this.blocking;
	}

	@Override
	public final void onMessage( final Command c )
	{
		// Only the confirm command copies text back; the scene switch below runs for every
		// command, so cancel just closes the dialog.
		if(c == this.okButton)
		{
			final String entered = ((EditItem)this.dialog.getFirstItem()).getText();
			this.resetTimer();
			// The actionUrl message is posted only when the entered text differs from the value
			// before setText; a null entry never posts.
			boolean newText = entered != null && !entered.equals( this.getText() );
			setText(entered);

			if(newText && this.actionUrl != null)
				GameContext.post(GameContext.createMessage(actionUrl, this));
		}

		ContextManager.INSTANCE.setScene(GameContext.getCanvas());
	}

	@Override
	public final boolean fireScript(final byte id, final int key)
	{
		if(!isInteractive())
		{
			return super.fireScript(id, key);
		}

		if(id != 10)
			return super.fireScript(id, key);

		// Key 16 always goes on; any other key is handled here only when allowSpecialKeys is set
		// and it is one of the listed codes, otherwise the superclass gets it.
		if(key!=16) {
			if (!allowSpecialKeys) {
				return super.fireScript(id, key);
			} else if (!(key == 1024 || key == 2048 || key == 4096 || key == 8192 || key == 16384 || key == 32768 || key == 65536 || key == 131072 || key == 262144 || key == 524288 || key == 2097152 || key == 1048576 || key == 512 )) {
				return super.fireScript(id, key);
			}
		}

		// Outside pure numeric mode an accepted key opens the edit dialog; inputFlags equals 2
		// only when "numeric" was the sole flag token.
		if(inputFlags!=2) {
			return hasPendingWork();
		}else{
			// Codes 1024 to 262144 double at each step and append digits 1 to 9; a value of "0" is
			// replaced rather than extended, so "0" then 4096 gives "3" and "12" then 4096 gives
			// "123". Codes 16, 512 and 1048576 match no case, change nothing and still return
			// true.
			switch (key) {
				case 1024: {
					// Only the first digit after construction replaces the whole text, since
					// nothing sets firstKeyPress back to true.
					if(firstKeyPress==true) {
						this.setText("1");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"1":this.text+"1");
					}
					break;
				}
				case 2048: {
					if(firstKeyPress==true) {
						this.setText("2");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"2":this.text+"2");
					}
					break;
				}
				case 4096: {
					if(firstKeyPress==true) {
						this.setText("3");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"3":this.text+"3");
					}
					break;
				}
				case 8192: {
					if(firstKeyPress==true) {
						this.setText("4");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"4":this.text+"4");
					}
					break;
				}
				case 16384: {
					if(firstKeyPress==true) {
						this.setText("5");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"5":this.text+"5");
					}
					break;
				}
				case 32768: {
					if(firstKeyPress==true) {
						this.setText("6");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"6":this.text+"6");
					}
					break;
				}
				case 65536: {
					if(firstKeyPress==true) {
						this.setText("7");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"7":this.text+"7");
					}
					break;
				}
				case 131072: {
					if(firstKeyPress==true) {
						this.setText("8");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"8":this.text+"8");
					}
					break;
				}
				case 262144: {
					if(firstKeyPress==true) {
						this.setText("9");
						firstKeyPress=false;
					}else{
						this.setText(this.text.equals("0")?"9":this.text+"9");
					}
					break;
				}
				case 524288: {
					// Zero is not appended to "0", keeping a single leading zero.
					if(!this.text.equals("0"))
						this.setText(this.text+"0");
					break;
				}
				case 2097152: {//backspace
					// Removing the last remaining character leaves "0" instead of an empty string:
					// "7" becomes "0", "42" becomes "4".
					this.setText(this.text.length()==1?"0":this.text.substring(0,this.text.length()-1));
					break;
				}
			}

			return true;
		}

	}

	@Override
	public final boolean handleEventAt(final byte event,final int param,final int param2)
	{
		if(isInteractive())
		{
			// Event 21 opens the dialog only in non-numeric mode; the event reaches the superclass
			// in every case.
			if(event == 21)
			{
				if(inputFlags != 2)
				{
					hasPendingWork();
				}
			}
		}
		return super.handleEventAt(event, param, param2);
	}

	@Override
	public final boolean applyAttribute(final int id, final String value)
	{
		switch(id)
		{
			case 4:
				this.placeholder = value;
			break;
			case 16:
				this.allowSpecialKeys = TileMap.parseBoolean(value);
			break;
			case 17:
				// The tooltip gets this field as parent but is not appended as a child, so
				// relayout places it and paintChildren draws it by hand.
				if(tooltipBox == null)
				{
					tooltipBox = new TextElement((byte) 0);
					tooltipBox.parent = this;
					tooltipBox.setStyleClass("tooltip");
				}
				this.tooltipBox.setText(value);
			break;
			case 64:{
				// The limit is at least 1; setText is run again on the current text so it is
				// clamped to the new limit.
				this.maxValue = Math.max(1, Integer.parseInt(value));
				if (this.text != null )
					if(inputFlags==2 && Integer.parseInt(this.text) > Integer.parseInt(value))
						setText(this.text);
				break;
			}
			case 19:
				// Flags are rebuilt from zero by OR-ing one value per comma- or space-separated
				// token, so "numeric, password" yields 2 | 65536 = 65538; unknown tokens are
				// ignored.
				this.inputFlags = 0;
				for(final LineReader st = new LineReader(value, ", ", (byte)0);st.hasNext();)
				{
					final String token = st.nextToken();
					if("emailaddr".equals(token))
						this.inputFlags |= 1;
					else
					if("numeric".equals(token))
						this.inputFlags |= 2;
					else
					if("phonenumber".equals(token))
						this.inputFlags |= 3;
					else
					if("url".equals(token))
						this.inputFlags |= 4;
					else
					if("decimal".equals(token))
						this.inputFlags |= 5;
					else
					if("password".equals(token))
						this.inputFlags |= 65536;
					else
					if("sensitive".equals(token))
						this.inputFlags |= 262144;
					else
					if("non_predictive".equals(token))
						this.inputFlags |= 524288;
					else
					if("initial_caps_word".equals(token))
						this.inputFlags |= 1048576;
					else
					if("initial_caps_sentence".equals(token))
						this.inputFlags |= 2097152;
				}
			break;
			case 20:{
				final int count = Integer.parseInt(value);
				// A count below 1 still allows one character; when the current text is longer than
				// count, setText cuts it to the new limit.
				this.maxLength = Math.max(1, count);
				if (this.text != null && this.text.length() > count)
					setText(this.text);
			}
			break;
			case 23:
				this.pattern = value;
			break;
			case 52:
				this.actionUrl=value;
			break;
			default:
				return super.applyAttribute(id, value);
		}
		return true;
	}

	@Override
	public final boolean hasPendingWork()
	{
		// A new dialog is built on each call, so it starts from the current text; this field
		// listens for its commands.
		this.dialog = new FormScreen("", (byte) 0);
		this.dialog.addItem( new EditItem(this.pattern == null?"":this.pattern, this.text == null?"":this.text , this.maxLength, this.inputFlags));
		this.dialog.addLabel(this.placeholder == null?"":this.placeholder);
		this.dialog.insertChild( okButton );
		this.dialog.insertChild( cancelButton );
		this.dialog.setListener( this );
		ContextManager.INSTANCE.setScene(dialog);
		return true;
	}

	public final int getMaxLength()
	{
		return this.maxLength;
	}

	@Override
	protected final void paintChildren(final Graphics g)
	{
		super.paintChildren(g);

		// When focusable, the colour falls back to 0 without a style colour, and the stroke style
		// is set to 0.
		if(canFocus())
		{
			final Color c = getColor();
			if( c != null )
				g.setColor(c.getValue());
			else
				g.setColor(0);
			g.setStrokeStyle(0);
		}
		if(this.tooltipBox != null && this.tooltipShown)
		{
			this.tooltipBox.draw(g);
		}
	}

	@Override
	public final void paintBox(final Graphics g)
	{
		super.paintBox(g);

		paintBorder(g);
	}

	@Override
	public final StyledText setText(final String text)
	{
		this.resetTimer();
		this.maskedText = null;
		String input = text;
		// Numeric values above maxValue become maxValue, then the result is cut to maxLength
		// characters: with maxValue 100 and maxLength 2, "250" becomes "100" and then "10".
		if(inputFlags==2 && Long.parseLong(text) > maxValue)
			input = String.valueOf(maxValue);
		return super.setText(input != null?input.substring(0, Math.min(input.length(),this.maxLength)):null);
	}

	@Override
	protected final void onPrevChanged(final Component oldPrev)
	{
		super.onPrevChanged(oldPrev);

		// While a timer is already pending, a repeat only refreshes lastChangeTime, extending the
		// tooltip's life instead of scheduling a second task.
		if(oldPrev == this && this.tooltipBox != null)
		{
			if(lastChangeTime != 0)
			{
				lastChangeTime = System.currentTimeMillis();
				return;
			}
			lastChangeTime = System.currentTimeMillis();
			this.pendingTimer = new TimeoutTask(this);
			TaskScheduler.primary.schedule(this.pendingTimer, 0);
		}
	}

	@Override
	protected final void onNextChanged(final Component oldNext)
	{
		super.onNextChanged(oldNext);

		// Any change of the next neighbour drops the tooltip timer and hides the tooltip.
		this.resetTimer();
	}

	@Override
	public final void relayout()
	{
		super.relayout();
		if(this.tooltipBox != null)
		{
			// The tooltip is measured against the field width and placed inside the field's size
			// by EdgeFlags.FILL.
			final Dimension dim = this.tooltipBox.computeSize(this.getWidth());
			final int x = EdgeFlags.FILL.computeHorizontal(getWidth(), dim.width);
			final int y = EdgeFlags.FILL.computeVertical(getHeight(), dim.height);
			this.tooltipBox.setBounds(x, y, dim.width, dim.height);
		}
	}
}

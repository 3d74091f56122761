/*
 * Title screen in three phases. In phase 0 only the background and a low dragon show; any key
 * moves to phase 1, which raises the dragon and shows the title and blinking text. A nonzero key
 * in phase 1 moves to phase 2, where one menu label at a time is cycled with keys 4 and 8, and key
 * 16 or 32 runs it. Every handleKey call also scrolls the clouds, advances the blink and bob
 * timers and repaints, so the animation moves only on key calls. attach must run before anything
 * else; releaseScene drops the images. The settings dialog reports back through the widget
 * callbacks, which toggle a setting and pop the dialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements ActionListener, Dismissable
{
	private GameScreen canvas;
	/** 菜单内容 */
	private String[] menuItems={"旧的回忆","新的故事","游戏设置","游戏帮助","退出游戏","关于"};
	
	private byte[] menuOrder;
	/** 屏幕尺寸 */
	private int width,height;
	private ListMenu dialog;
	
	/** 当前菜单选择 */
	private static int menuIndex;
	
	private Graphics graphics;
	
	private Image titleImage;
	private Image hillImage;
	private Image cloudImage;
	private Image dragonImage;
	private String[] menuLabels;
	/** 菜单选项数量 */
	private int menuCount;
	/** 画面阶段 */
	private byte phase;
	private Sprite leftArrow,rightArrow;
	/** 菜单项文本长度 */
	private int menuTextWidth;
	/** 龙y坐标 */
	private int dragonY;
	/** 另一层云坐标 */
	private int otherCloudX;
	/** 云坐标 */
	private int cloudX;
	/** 提示信息 */
	private String message="";
	/** 动画帧 */
	private int blinkTimer;
	private int dragonTimer;
	
	public final void attach(GameScreen canvas)
	{
		this.canvas=canvas;
		this.graphics=canvas.getGraphics();
		this.width=GameScreen.width;
		this.height=GameScreen.height;
		canvas.prepare();
		try
		{
			Sprite.loadSprite("allgui",null,false);
			this.leftArrow=Sprite.getSprite("r-2_1",false);
			this.rightArrow=Sprite.getSprite("r-2_0",false);
			// The entry at position i+1 gives the menuItems index shown at display position i. The
			// leading -1 is skipped, so six labels show, with "关于" placed before "退出游戏"; for
			// example, i = 4 reads menuOrder[5] = 5.
			this.menuOrder=new byte[]{-1,0,1,2,3,5,4};
			this.menuCount = menuOrder.length - 1;
			this.menuLabels = new String[menuCount];
			for(int i=0;i<menuCount;i++)
				this.menuLabels[i] = menuItems[menuOrder[i + 1]];
			
			this.titleImage = GameScreen.loadImage("/title.png");
			this.hillImage = GameScreen.loadImage("/hill.png");
			this.cloudImage = GameScreen.loadImage("/clound.png");
			this.dragonImage = GameScreen.loadImage("/dragon.png");
			// The dragon starts half its height below the bottom edge; for example, height 320 and
			// a 100-pixel image give 370.
			this.dragonY = height + (this.dragonImage.getHeight()>>1);
			this.cloudX = this.cloudImage.getWidth();
			this.phase = 0;//阶段
			this.otherCloudX = 0;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		GameCore.playBgm((byte) 0,(byte) 1);
		// Only the first label is measured, and that width places the arrows for every label.
		menuTextWidth = GameScreen.textWidth(menuLabels[0]);
	}
	
	public final void resumeControl()
	{
		this.canvas.setSoftKeys((byte)0,(byte)-1);
	}

	public final void releaseScene()
	{
		this.titleImage=null;
		this.hillImage=null;
		this.cloudImage=null;
		this.dragonImage=null;
		GameCore.stopMusic((byte) 100);
		System.gc();
		try
		{
			Thread.sleep(20);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** 按下哪个按键 */
	public final void handleKey(int key)
	{
		//首次按键显示标题
		if(this.phase==0)
		{
			this.phase=1;
			this.dragonY=this.height>>1;
		}
		//等待菜单
		else if(this.phase==1)
		{
			//执行操作
			if(key!=0)
			{
				this.phase=2;
				this.canvas.resetKeys();
				this.canvas.setSoftKeys((byte) 0,(byte)-1);
				return;
			}
		}
		//打开菜单层
		// 选择主菜单项
		else if(this.phase==2)
		{
			//在主菜单中执行操作
			if(key==4)
			{
				// Both directions wrap around the menu.
				if(--TitleScreen.menuIndex<0)
					TitleScreen.menuIndex=this.menuCount-1;
			}else if(key==8)
			{
				if(++TitleScreen.menuIndex>=this.menuCount)
					TitleScreen.menuIndex=0;
			}else if(key==16||key==32)
			{
				// The +1 skips the leading -1 entry of menuOrder.
				byte option=this.menuOrder[TitleScreen.menuIndex+1];
				switch(option)
				{
				case 0:
					PaymentCanvas.setPayCode("烽火龙骑士");
					if(!PaymentCanvas.isPaid())
					{
						PayDispatch.setPendingAction(0);
					}else
					{
						// globalSettings[1..3] flag the three save slots. If none is nonzero, a
						// new game starts with saveSlot -1; otherwise a list of the three names
						// opens.
						String[] saveNames=null;
						byte[] savedFlags=
						{GameCore.globalSettings[1],GameCore.globalSettings[2],GameCore.globalSettings[3]};
						for(int i=0;i<savedFlags.length;i++)
						{
							if(savedFlags[i]!=0)
							{
								saveNames=new String[]
								{GameCore.saveNames[0],GameCore.saveNames[1],GameCore.saveNames[2]};
								break;
							}
						}
				
						if(saveNames==null)
						{
							GameCore.saveSlot=-1;
							this.canvas.setState((byte) 4);
						}else{
							ListMenu menu = new ListMenu(this.width,saveNames.length+1,"加载存档",saveNames,null,null,canvas);
							menu.setSoftKeys((byte) 0,(byte) 1);
							byte result=ListMenu.runMenu(false,menu,canvas);
							if(result!=-1)
							{
								// A chosen row r loads only when globalSettings[r+1] is exactly 1;
								// any other value returns to the menu.
								if(GameCore.globalSettings[result+1]==1)
								{
									GameCore.saveSlot=result;
									this.canvas.setState((byte) 4);
								}
							}
						}
						
					}
					break;
				case 1:
					PaymentCanvas.setPayCode("烽火龙骑士");
					if(!PaymentCanvas.isPaid())
					{
						PayDispatch.setPendingAction(0);
					}else{
						GameCore.saveSlot=-1;
						this.canvas.setState((byte) 4);
					}
					break;
				case 2:
					// Values 0 and 1 are the selected values that onWidgetConfirmed uses to tell
					// the sound row from the speed row.
					byte[] values = new byte[2];
					values[1] = 1;
					String[] panelItems= {(GameCore.isSoundOn() ? "声音已开" : "声音已关"),
							(GameCore.hasSpeedBonus() ? "移动速度-快" : "移动速度-慢")};
					this.dialog = new ListMenu(this.width,values.length+1,"设置",panelItems, null,values,canvas);
					dialog.setListener(this);
					dialog.setSoftKeys((byte) 0,(byte) 1);
					this.canvas.pushWidget(this.dialog);
					break;
				case 3:
					String msg = "游戏名称："+"\n"
					+"烽火龙骑士"+"\n"
					+"游戏简介：国王无道宫廷乱，治造惨弄文武屈。 广兴土木苦黎庶，天下荒芜怨声齐。战乱不断，天灾连绵，加上苛捐杂税，整个北方大陆百姓民不聊生。乱世出英雄，在这个烽火硝烟的年代 ，年轻的龙骑士后裔慢慢成长，带领着苦难的百姓，在一个边远的小山村，揭竿而起……"+"\n"+"操作说明："+"\n"
					+"- 左右软键："+"\n"
					+"  弹出/关闭游戏菜单"+"\n"
					+"- 方向键和2,4,6,8数字键："+"\n"
					+"  移动人物/光标"+"\n"
					+"- 确认键和数字5键"+"\n"
					+"  互动/选定";
					Skill.showMessage(msg,8,(byte) -1,(byte) 1,(byte) 0,this.canvas,true);
					break;
				case 4:
					if(Skill.confirm("你确定要退出游戏吗？",(byte) 0,(byte) 1,this.canvas,true))
					{
						try
						{
							((GameMIDlet) this.canvas.getMidlet()).exitGame();
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					break;
				case 5:
					this.canvas.resetKeys();
					this.canvas.prepare();
					this.canvas.showNotice("星河工作室\n",60);
					this.canvas.setSoftKeys((byte) 0,(byte)-1);
					break;
				}
			}
			// Keys are cleared after every phase-2 press, so a held key does not repeat the
			// action.
			this.canvas.resetKeys();
		}
		otherCloudX--;
		// Each cloud layer moves one pixel per call and jumps from -width back to width.
		if(otherCloudX<=-width)otherCloudX=width;
		cloudX--;
		if(cloudX<=-width)cloudX=width;
		// blinkTimer cycles 0 to 16 and blinking items show while it is below 8. dragonTimer
		// cycles 0 to 32 across four bands that lift the dragon by 0, 1, 2 and 1 pixels.
		if(++this.blinkTimer>16)
			this.blinkTimer=0;
		if(++this.dragonTimer>32)
			this.dragonTimer=0;
		
		paint(graphics);
	}
	
	public final void paint(Graphics g)
	{
		//重新分配尺寸
		Graphics graphics =this.canvas.getGraphics();
		// The canvas size is read again on every paint, and drawing goes to the canvas graphics
		// rather than to g.
		GameScreen.width=this.canvas.getWidth();
		GameScreen.height=this.canvas.getHeight();
		this.width=GameScreen.width;
		this.height=GameScreen.height;
		// 背景
		graphics.drawImage(this.cloudImage,this.otherCloudX,0,Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.cloudImage,this.cloudX,0,Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.hillImage,(this.width>>1),this.height,Graphics.BOTTOM | Graphics.HCENTER);
		
		if(this.dragonTimer<8)
			graphics.drawImage(this.dragonImage,(this.width>>1),this.dragonY-8,Graphics.VCENTER | Graphics.HCENTER);
		else if(this.dragonTimer<16)
			graphics.drawImage(this.dragonImage,(this.width>>1),this.dragonY-1-8,Graphics.VCENTER | Graphics.HCENTER);
		else if(this.dragonTimer<24)
			graphics.drawImage(this.dragonImage,(this.width>>1),this.dragonY-2-8,Graphics.VCENTER | Graphics.HCENTER);
		else if(this.dragonTimer<=32)
			graphics.drawImage(this.dragonImage,(this.width>>1),this.dragonY-1-8,Graphics.VCENTER | Graphics.HCENTER);
		
		// 标题
		if(this.phase>0)
			graphics.drawImage(this.titleImage,(this.width>>1),(this.height>>1),Graphics.VCENTER | Graphics.HCENTER);

		// 信息
		if(this.message!=null)
			GameScreen.drawText(this.message,(this.width>>1),
					(this.height-GameScreen.fontHeight-2),0xFFFFFF,0,
					Graphics.HCENTER | Graphics.TOP,graphics);

		if(this.phase==1)
		{
			if(this.blinkTimer<8)
				GameScreen.drawText("小明分享",(this.width>>1),
						(this.height>>1)+(this.height>>2),0xFFFFFF,0,
						Graphics.HCENTER | Graphics.TOP,graphics);
		}else if(this.phase==2)
		{
			GameScreen.drawText(this.menuLabels[menuIndex],(this.width>>1),
					(this.height-(GameScreen.fontHeight<<1)-GameScreen.lineSpacing),
					0xFFFFFF,0,
					Graphics.HCENTER | Graphics.TOP,graphics);
			if(this.blinkTimer<8)
			{
			// The arrows frame a label of menuTextWidth centred on screen; for example, width 240
			// and text 64 put the left arrow at 72 and the right arrow at 156.
			this.leftArrow.draw((((this.width-this.menuTextWidth)>>1)-12-4),
					(this.height-(GameScreen.fontHeight<<1)-GameScreen.lineSpacing),
					graphics );
			this.rightArrow.draw((((this.width+this.menuTextWidth)>>1)+4),
					(this.height-(GameScreen.fontHeight<<1)-GameScreen.lineSpacing),
					graphics );
			}
		}
	}

	public final void onWidgetChanged(Widget panel)
	{
		// A change is handled exactly like a confirmation.
		onWidgetConfirmed(panel);
	}
	
	public final void onWidgetConfirmed(Widget panel)
	{
		if(panel==this.dialog)
		{
			// Value 0 toggles sound and value 1 switches the move speed between 4 and 8. Either
			// way the dialog then closes, so each confirm changes one setting.
			if(this.dialog.getSelectedValue()==0)
			{
				if(GameCore.isSoundOn())
				{
					GameCore.setSoundFlags((byte)0,false);
					this.dialog.setItem("声音已关",this.dialog.getSelectedIndex());
				}else
				{
					GameCore.setSoundFlags((byte)1,false);
					this.dialog.setItem("声音已开",this.dialog.getSelectedIndex());
				}
			}else if(this.dialog.getSelectedValue()==1)
			{
				if(GameCore.hasSpeedBonus())
				{
					GameCore.setMoveSpeed((byte)4);
					this.dialog.setItem("移动速度-慢",this.dialog.getSelectedIndex());
				}else
				{
					GameCore.setMoveSpeed((byte)8);
					this.dialog.setItem("移动速度-快",this.dialog.getSelectedIndex());
				}
			}
			this.dialog=null;
			this.canvas.popWidget();
			this.canvas.resetKeys();
			this.canvas.setSoftKeys((byte) 0,(byte)-1);
		}
	}

	public final boolean selectTargetAt(int x,int y){return false;}

	public final void onWidgetClosed(Widget panel)
	{
		if(panel==this.dialog)
		{
			this.dialog=null;
			this.canvas.popWidget();
			this.canvas.resetKeys();
			this.canvas.setSoftKeys((byte)0,(byte)-1);
		}
	}

	/** 是否已暂停 */
	private boolean paused;
	public final void pause(){
		// The paused flag makes repeated pause or resume calls do nothing.
		if (paused)
			return;
		MidiPlayer.pause();
		paused = true;
	}
	public final void resume()
	{
		if (!paused)
			return;
		this.graphics=this.canvas.getGraphics();
		// Music resumes only when bit 0 of globalSettings[0] is set.
		if ((GameCore.globalSettings[0]&1)!=0)
			MidiPlayer.resume();
		paused = false;
	}

}

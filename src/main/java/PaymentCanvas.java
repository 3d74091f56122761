/*
 * Runs a full-screen MIDP payment screen that steps the user through SMS charging. It loads a list
 * of fee points, either from the record store or through a network fetch, and for each one fills a
 * text template and sends one SMS when the user confirms. keyPressed either changes the page at
 * once or sets actionPending; the run loop, on its own thread, picks that flag up, does the
 * blocking network or SMS work, and repaints every 100 ms. All state lives in static fields shared
 * by the UI thread and the run thread, plus the single instance kept by the constructor. open must
 * be called before the screen is shown so that payCode, price and the pay template are set, and
 * finish ends the loop and hands a result state to Launcher.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PaymentCanvas extends Canvas implements Runnable {

	/**
	 * setState, paint, keyPressed and run all switch on these codes; STATE_WAITING and
	 * STATE_PAY_SENDING have no case in setState, so entering them keeps the previous textLines.
	 */
	final static byte STATE_FEE_INFO=1;//信息
	final static byte STATE_WAITING=2;//网络连接等待,消除
	final static byte STATE_CONNECT_FAIL=3;//连接失败
	final static byte STATE_FREE_MESSAGE=4;//免费短信信息
	final static byte STATE_SEND_FAIL=5;//免费短信发送失败
	final static byte STATE_SEND_CANCEL=6;//免费短信取消发送
	final static byte STATE_PAY_INFO=7;//发送短信信息
	final static byte STATE_PAY_SENDING=8;//真实发送短信,消除
	final static byte STATE_PAY_SUCCESS=9;//支付成功
	final static byte STATE_PAY_FAIL=10;//支付失败
	final static byte STATE_PAY_CANSEL=11;//用户取消发送
	final static byte STATE_PORT_ERROR=12;//端口错误
	
    private static int screenWidth,screenHeight;
	
	/**
	 * Written by setState from both the key-event thread and the run thread.
	 */
	private static byte state=STATE_FEE_INFO;//显示状态。
	
	/**
	 * Number of paid fee points, taken from getFeeCount; the stored send count is compared against
	 * it to decide when payment is complete.
	 */
	private static byte feeLimit=0;
	/**
	 * Number of paid fee points already sent, used as the argument to getFeeInfo; isPaid seeds it
	 * from the stored count and run increments it after each successful send.
	 */
	private static byte feeIndex=0; 
	private static byte feeStep=0;
	private static int totalFee=0;//总金额
	private static int price=0;//价格
	
	private static String cpInfo="cpinfo";//cp信息
	
	private static String payUrl=null;
	
	private static String[] textLines=null;
	
    /**
     * Tells drawInfoPage to rebuild the pay text on its next paint; isPaid sets it whenever
     * payment is still incomplete.
     */
    private static boolean needReload=true;
    private static String payCode="OnePay";
    /**
     * When it is 1, the stored count is cleared after the last fee point, so the next isPaid call
     * reports unpaid again.
     */
    private static byte sendMode=-1;//发送类型

    /**
     * Resource path last parsed by open, so the same path is not read and decoded again.
     */
    private static String lastInfo="";
    
    /**
     * When the first entry's fee is 0 it is the free SMS, and the paid points follow it.
     */
    private static NetInfo[] feeInfos=null;  //计费点列表
    
    private static boolean freeSmsSent=false;  //是否已发免费短信
    
    /**
     * Kept so the static drawing helpers and refresh can request repaints.
     */
    private static PaymentCanvas instance=null;
    
    
	/**
	 * Full-screen mode is switched on before the size is read, so the cached width and height are
	 * taken after the switch.
	 */
	public PaymentCanvas() {
		setFullScreenMode(true);
		instance=this;
		screenWidth=getWidth();
        screenHeight=getHeight();	
	}

	/**
	 * Builds textLines for the target page and then records the state. STATE_FEE_INFO and
	 * STATE_FREE_MESSAGE may redirect through a recursive call and return early, so the state
	 * assigned is the inner one. Wrapping to screenWidth-10 matches the 5-pixel left margin used
	 * in drawTextPage.
	 */
	private static final void setState(byte i){
		switch(i){
			case STATE_FEE_INFO:
				if(feeInfos!=null){
					if(feeInfos[0].getFee()==0){
						setState(STATE_FREE_MESSAGE);
						return;
					}else{
						setState(STATE_PAY_INFO);
						return;
					}
				}else{
					textLines=TextUtil.wrapText(TextUtil.readTextResource("/pay/connect.txt"),screenWidth-10, bodyFont);
					resetScroll();
				}
				break;
			case STATE_CONNECT_FAIL:
				textLines=TextUtil.wrapText("导致连网失败的原因有可能是:手机卡过期,非移动的手机卡,或手机网络设置错误,您可以联系客服咨询.",screenWidth-10, bodyFont);
				resetScroll();
				break;
			case STATE_FREE_MESSAGE:
				if(freeSmsSent){
					setState(STATE_PAY_INFO);
					return;
				}else{
					textLines=TextUtil.wrapText(TextUtil.readTextResource("/pay/free_sms.txt"),screenWidth-10,bodyFont);
					resetScroll();
				}
				break;
			case STATE_SEND_FAIL:
				textLines=TextUtil.wrapText("导致发送失败的原因有可能是:手机卡过期,非移动的手机卡,您可以联系客服咨询.",screenWidth-10, bodyFont);
				resetScroll();
				break;
			case STATE_SEND_CANCEL:
				textLines=TextUtil.wrapText("由于您取消了发送免费短信,与目标端口失去连接,可能需要重新启动一次程序,才能进行下一步操作!",screenWidth-10, bodyFont);
				resetScroll();
				break;
			case STATE_PAY_INFO:
				textLines=TextUtil.wrapText(fillPlaceholders(payUrl), screenWidth-10,bodyFont);
				resetScroll();
				break;
			case STATE_PAY_FAIL:
				textLines=TextUtil.wrapText("导致发送失败的原因有可能是:手机卡过期,非移动的手机卡,或余额不足订购费用,您可以联系客服咨询.",screenWidth-10, bodyFont);
				resetScroll();
				break;
			case STATE_PAY_CANSEL:
				textLines=TextUtil.wrapText("由于您取消了发送短信,与目标端口失去连接,可能需要重新启动一次程序,才能恢复付费功能!",screenWidth-10, bodyFont);
				resetScroll();
				break;
			case STATE_PORT_ERROR:
				textLines=TextUtil.wrapText("指令及端口被恶意修改,导致无法正常付费!",screenWidth-10, bodyFont);
				resetScroll();
				break;
			default :
				break;
		}
		state=i;
	}
	
	/**
	 * The cpInfo resource is wrapped at width 1000 so it splits only at its own line breaks: the
	 * first line decodes to cpInfo and the second to price. A price line that does not decode to
	 * digits makes parseInt throw.
	 */
	public static final void open(byte sendMode,String payCode,String cpInfo,String url){
		PaymentCanvas.sendMode=sendMode;
		PaymentCanvas.payCode=payCode;
		if(PaymentCanvas.lastInfo != cpInfo){
			PaymentCanvas.lastInfo=cpInfo;
			String text=TextUtil.readTextResource(cpInfo);
			String[] cpinfo= TextUtil.wrapText(text,1000, Font.getDefaultFont());
			PaymentCanvas.cpInfo=restoreText(cpinfo[0]);
			PaymentCanvas.price=Integer.parseInt(restoreText(cpinfo[1]));
			System.out.println("cpinfo = "+PaymentCanvas.cpInfo+",price = "+PaymentCanvas.price);
		}
		// The template is read on every call, so payUrl always follows the url argument even when
		// the cpInfo path is unchanged.
		PaymentCanvas.payUrl=TextUtil.readTextResource(url);
		setState(STATE_FEE_INFO);
	}
	
	/**
	 * 测试该类型计费点是否已经全部发送完成。
	 */
	public static final boolean isPaid(){
	       // Stored fee infos are loaded here only to compute feeLimit and then dropped, so the
	       // next STATE_FEE_INFO still shows the connect page. For example, with fees [0, 200,
	       // 200] feeLimit is 2: a stored count of 2 returns true, and a count of 1 sets feeIndex
	       // to 1 and returns false. With nothing stored, feeLimit keeps its previous value.
	       if(feeInfos==null && loadFeeInfos()){
	    	    feeLimit=getFeeCount();
	    	    feeInfos=null;
	        }
	        byte count=PayStore.readCount(payCode);
            if(count>=feeLimit && count!=0){
         	   System.out.println(count+","+feeLimit);
                return true;
            }else{
               feeIndex=count;
 	           needReload=true;
 	           return false;
            }
	}
	
	/**
	 * Record layout: one count byte, then for each entry its address, port, fee as an int and
	 * description. write keeps only the low 8 bits of the length, and loadFeeInfos reads it back
	 * as 0 to 255.
	 */
	public static final void saveFeeInfos(){
		try {
			ByteArrayOutputStream bs=new ByteArrayOutputStream();
			DataOutputStream ds=new DataOutputStream(bs);
			if(feeInfos==null)
				return ;
			ds.write(feeInfos.length);
			for(int i = 0;i<feeInfos.length;i++){
				ds.writeUTF(feeInfos[i].getAddress());
				ds.writeUTF(feeInfos[i].getPort());
				ds.writeInt(feeInfos[i].getFee());
				ds.writeUTF(feeInfos[i].getDescription());
			}
			PayStore.save("FeeInfos",bs.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when no record exists or an IOException occurs; otherwise it fills feeInfos in
	 * the order saveFeeInfos wrote it.
	 */
	private static boolean loadFeeInfos(){
		try {
			DataInputStream ds=PayStore.openStream("FeeInfos");
			if(ds==null)
				return false;
			feeInfos=new NetInfo[ds.read()];
			for(int i = 0;i<feeInfos.length;i++){
				// Java evaluates arguments left to right, so the four reads happen in the same
				// order as the writes.
				feeInfos[i]=new NetInfo(ds.readUTF(),ds.readUTF(),ds.readInt(),ds.readUTF());
			}
			ds.close();
		} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		return true;
		}
	
	/**
	 * Skips the free entry when there is one. An index past the end falls back to the first paid
	 * entry. For example, with fees [0, 200, 300], index 1 becomes 2 and gives 300, while index 2
	 * becomes 3, which is out of range, and gives feeInfos[1].
	 */
	private static final NetInfo getFeeInfo(int index){
			if(feeInfos[0].getFee()==0)
				index++;
			return (index<feeInfos.length)?feeInfos[index]:(feeInfos[0].getFee()==0)? feeInfos[1]:feeInfos[0];
		}
		
		/**
		 * Sums every fee and divides by 100 with integer division; the free entry adds 0. For
		 * example, 200 + 300 gives 5.
		 */
		private static final int getTotalFeeUnits(){
			int money=0;
			for(int i=0;i<feeInfos.length;i++){
				money+=feeInfos[i].getFee();
			}
			return money/100;
		}
		
		private static final byte getFeeCount(){
			return (feeInfos[0].getFee()==0)?
					(byte)(feeInfos.length-1):
					(byte)(feeInfos.length);
		}
		
		/**
		 * text must be non-empty because charAt(0) is read first; 65279 is the U+FEFF byte-order
		 * mark, which is stripped. Only the first occurrence of each token is replaced, and the
		 * order matters: NSC is replaced before the bare N, so N does not hit it. Along the way it
		 * updates feeStep, feeLimit and totalFee.
		 */
		private static final String fillPlaceholders(String text){
			 char ch=text.charAt(0);
			 if(ch==65279){
				 text=text.substring(1, text.length());
			 }

			int pos=text.indexOf("SN");
			if(pos!=-1){
				text=text.substring(0,pos)+getFeeInfo(feeIndex).getDescription()+text.substring(pos+2,text.length());	
			}
			
			feeStep=(byte)(getFeeInfo(feeIndex).getFee()/100);
			pos=text.indexOf("EC");
			if(pos!=-1){
				text=text.substring(0,pos)+feeStep+text.substring(pos+2,text.length());
			}
			
			feeLimit=getFeeCount();
			pos=text.indexOf("NSC");
			if(pos!=-1){
				text=text.substring(0,pos)+feeLimit+text.substring(pos+3,text.length());
			}
			
			pos=text.indexOf("StC");
			if(pos!=-1){
				text=text.substring(0,pos)+feeIndex+text.substring(pos+3,text.length());
			}
			
			totalFee=getTotalFeeUnits();
			pos=text.indexOf("TC");
			if(pos!=-1){
				text=text.substring(0,pos)+totalFee+text.substring(pos+2,text.length());
			}
			
			// Inserts the number of sends still left. For example, feeLimit 2 and feeIndex 1 give
			// 1.
			pos=text.indexOf("N");
			if(pos!=-1){
				text=text.substring(0,pos)+(feeLimit-feeIndex)+text.substring(pos+1,text.length());
			}
			TextUtil.debugLog(text);
			return text;
		}
		
		/**
		 * The busy states call repaint themselves so their progress bar keeps moving. The success
		 * page draws the pay page underneath the dialog.
		 */
		protected final void paint(Graphics g) {
			switch(state){
				case STATE_FEE_INFO:
					drawTextPage(g,"GPRS连网", textLines,"确定","退出");
					break;
				case STATE_WAITING:
					drawBusyDialog(g,"正在连接网络...",true);
					instance.repaint();
					break;
				case STATE_CONNECT_FAIL:
					drawTextPage(g,"GPRS连网失败", textLines,null,"返回");
					break;
				case STATE_FREE_MESSAGE:
					drawTextPage(g,"免费短信", textLines,"确定","退出");
					break;
				case STATE_SEND_FAIL:
					drawTextPage(g,"免费短信发送失败", textLines,null,"返回");
					break;
				case STATE_SEND_CANCEL:
					drawTextPage(g,"免费短信取消发送", textLines,null,"返回");
					break;
				case STATE_PAY_INFO:
					drawInfoPage(g);
					break;
				case STATE_PAY_SENDING:
					drawBusyDialog(g,"正在发送信息...",true);
					instance.repaint();
					break;
				case STATE_PAY_SUCCESS:
					drawInfoPage(g);
					{
						drawBusyDialog(g,"发送成功!",false);
						g.setColor(0xF75805);
						g.fillRect(0,screenHeight-titleBarHeight,screenWidth,titleBarHeight);
						g.setColor(0xFFFFFF);
					
						// animTick is shared with the progress bar; the footer text is shown for
						// 10 of every 20 frames, so it blinks.
						if(animTick%20<10){
							g.setFont(titleFont);
							g.drawString( "按任意键返回游戏!", screenWidth>>1, screenHeight-titleBarHeight+1, Graphics.HCENTER | Graphics.TOP );
						}
						animTick++;
					}
					break;
				case STATE_PAY_FAIL:
					drawTextPage(g,"发送失败", textLines,null,"返回");
					break;
				case STATE_PAY_CANSEL:
					drawTextPage(g,"用户取消发送", textLines,null,"返回");
					break;
				case STATE_PORT_ERROR:
					drawTextPage(g,"指令或端口错误", textLines,null,"返回");
					break;
			}
		}
		
		/**
		 * mapKeyToAction gives 0 for confirm, 1 for back and -1 when it only scrolled or the key
		 * is unmapped. Work that blocks is not done here: confirming sets actionPending for the
		 * run thread. Back from an error page returns to the page that failed.
		 */
		protected final void keyPressed(int keyCode) {
			byte option=0;
			switch(state){
				case STATE_FEE_INFO:
					option=mapKeyToAction(keyCode);
					if(option==0){
						actionPending=true;
					}else if(option==1){
						finish(STATE_PAY_FAIL);
					}
					break;
				case STATE_WAITING:
					break;
				case STATE_CONNECT_FAIL:
					option=mapKeyToAction(keyCode);
					if(option==1){
						setState(STATE_FEE_INFO);
					}
					break;
				case STATE_FREE_MESSAGE:
					option=mapKeyToAction(keyCode);
					if(option==0){
						actionPending=true;
					}else if(option==1){
						finish(STATE_PAY_FAIL);
					}
					break;
				case STATE_SEND_FAIL:
					option=mapKeyToAction(keyCode);
					if(option==1){
						setState(STATE_FREE_MESSAGE);
					}
					break;
				case STATE_PAY_CANSEL:
					option=mapKeyToAction(keyCode);
					if(option==1){
						setState(STATE_PAY_INFO);
					}
					break;
				case STATE_SEND_CANCEL:
					option=mapKeyToAction(keyCode);
					if(option==1){
						setState(STATE_FREE_MESSAGE);
					}
					break;
				case STATE_PAY_INFO:
					option=mapKeyToAction(keyCode);
					if(option==0){
						// The text passed to askYes and askNo is the one restoreText returns on a
						// decode failure; if either call returns true the port-error page is
						// shown, otherwise the send is queued.
						if(PayStore.askYes("密文不对,请更正"))
						setState(STATE_PORT_ERROR);
						else if(PayStore.askNo("密文不对,请更正"))
						setState(STATE_PORT_ERROR);
						else actionPending=true;
					}else if(option==1){
						finish(STATE_PAY_FAIL);
					}
            	
					break;
				case STATE_PAY_SENDING:
					break;
				// Any key, including the NUM0 that pointerPressed produces, leaves the success
				// page.
				case STATE_PAY_SUCCESS:
					finish(STATE_PAY_SUCCESS);
					break;
				case STATE_PAY_FAIL:
					option=mapKeyToAction(keyCode);
					if(option==1){
						setState(STATE_PAY_INFO);
					}
					break;
				case STATE_PORT_ERROR:
					option=mapKeyToAction(keyCode);
					if(option==1){
						setState(STATE_PAY_INFO);
					}
					break;
			}
		}
		
		/**
		 * Taps in the bottom 25 pixels within 50 pixels of either edge act as the soft keys. Other
		 * taps become KEY_NUM0, which mapKeyToAction ignores, so they only act on the success
		 * page.
		 */
		protected final void pointerPressed(int x, int y) {
		    int keyCode;

		    if (x <= 50 && y >= (screenHeight - 25))
		        keyCode = KEY_LEFT;
		    else if (x >= (screenWidth - 50) && y >= (screenHeight - 25))
		        keyCode = KEY_RIGHT;
		    else
		        keyCode = Canvas.KEY_NUM0;
            keyPressed(keyCode);
		}
	
	public static final void setPayCode(String value){
		payCode=value;
	}
	
	private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	private static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	   
	private static final int titleFontHeight=titleFont.getHeight();
	private static final int bodyFontHeight=bodyFont.getHeight();
	   
	private static final int titleBarHeight=titleFontHeight+2;
	private static final int lineSpacing=bodyFontHeight+2;

	/**
	 * Soft-key codes compared in mapKeyToAction; they are public and not final, so other code can
	 * assign them.
	 */
	public static int KEY_LEFT = -6;
    public static int KEY_RIGHT = -7;

    /**
     * Recomputed on each drawTextPage; resetScroll zeroes it until the next paint.
     */
    private static int pageSize=0;
    private static int scrollOffset=0;
    private static boolean hasMore=false;
    private static boolean hasPrev=false;

    
    private static final void resetScroll(){
    	scrollOffset=0;
    	pageSize=0;
    	hasMore=false;
    	hasPrev=false;
    }
    
	/**
	 * Rebuilds the text only when isPaid asked for it; otherwise it reuses what setState prepared.
	 */
	private static final void drawInfoPage(Graphics g){
    	if(needReload){
    		textLines=TextUtil.wrapText(fillPlaceholders(payUrl), screenWidth-10,bodyFont);
    		resetScroll();
    		needReload=false;
    	}
        drawTextPage(g,"支付信息",textLines,"发送","退出");
    }
    
	private static int animTick=0;
	
    /**
     * Draws a box 80 pixels tall, centred, with a side margin of one sixteenth of the width. For
     * example, on a 240-pixel screen the margin is 15, the box is 210 wide and the bar is 190
     * wide. In screenHeight-titleBarHeight>>1 the subtraction binds first, so the message sits at
     * half of (screenHeight - titleBarHeight).
     */
    private static final void drawBusyDialog(Graphics g, String message, boolean progress){
        final int MARGIN = screenWidth >> 4;
        final int WIDTH = screenWidth - (MARGIN << 1);
        final int HEIGHT = 80;
        final int Y = (screenHeight - HEIGHT) >> 1;

        int x = MARGIN;
        int y = Y;
        g.setColor(0x999999);
        g.fillRect(x+3, y+3, WIDTH, HEIGHT);
        
        g.setColor(0xFFFFFF);
    	g.fillRect(x, y, WIDTH, HEIGHT);
        g.setColor(0xF77B01);
        g.drawRect(x, y, WIDTH, HEIGHT);
        
        g.setFont(titleFont);
        g.drawString(message, screenWidth>>1, screenHeight-titleBarHeight>>1, Graphics.HCENTER |Graphics.TOP  );
        
        if (progress) {
			int progressHeight = 4;
			int progressWidth = WIDTH - 20;
			int progressX = x + (WIDTH - progressWidth) / 2;
			int progressY = Y + HEIGHT - 10;
			
			g.setColor(0xFFFFF0);
			g.fillRect(progressX, progressY, progressWidth, progressHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(progressX, progressY, progressWidth, progressHeight);
			g.setColor(0xF28DF5);
			g.drawRect(progressX, progressY, progressWidth, progressHeight);
			
			// The bar grows one pixel per frame and restarts after passing the bar width; while
			// len is 3 or less the width len-3 is not positive.
			int len = animTick;
			if (len > progressWidth) {
				len = animTick = 0;
			}
			
			g.setColor(0xFF0000);
			g.fillRect(progressX+2, progressY + 2, len - 3,1);
			
			animTick++;
		}
    }
   
	private static final void drawTextPage(Graphics g,String title,String[] lines,String left,String right){
		    // For example, a height of 320, a title bar of 14 and a body font of 12 give (320 -
		    // 42) / 12 - 1 = 22 rows.
		    pageSize=(screenHeight-(titleBarHeight+titleBarHeight+14))/bodyFontHeight-1;	
		    //clear a full screen space.
		    g.setColor(0xEEEEEE);
			g.fillRect(0,0,screenWidth,screenHeight);	
			
			//draw head bar's shadow.
			g.setColor(0xEE1111);
			g.fillRect(-2,0,screenWidth+4,titleBarHeight+12);
			
			//draw head bar.
			g.setColor(0xF75805);
			g.setClip(0,0,screenWidth,screenHeight);
			g.fillRect(0, 5,screenWidth,titleBarHeight+2);
			
			g.setColor(0xFFFFFF);
			g.setFont(titleFont);
			g.drawString(title, screenWidth-titleFont.stringWidth(title)>>1, 7, 0);
			
			int y=0+titleBarHeight+14;
			g.setFont(bodyFont);
			g.setColor(0x333333);
			for(int i=0;i<pageSize && i<lines.length;i++){
				 int index=i+scrollOffset;
				if(index<lines.length){
				    g.drawString(lines[index], 5, y+i*lineSpacing, 0);
				}
			}
			
			g.setColor(0xF75805);
			g.fillRect(0, screenHeight-titleBarHeight,screenWidth, titleBarHeight);
			g.setColor(0xffffff);
			g.drawRect(0, screenHeight-titleBarHeight, screenWidth-1,titleBarHeight);
		
			g.setColor(0xffffff);
			g.setFont(titleFont);
			
			// hasMore and hasPrev are saved here for mapKeyToAction, so a key's meaning follows
			// what the last paint showed.
			if(lines.length>pageSize && lines.length>scrollOffset+pageSize){
				hasMore=true;
			}else{
				hasMore=false;
			}
			
			if(!hasMore){
				// Places the red line right after the text: for example, 25 lines with 22 rows per
				// page put it in row 3 of the last page.
				int version=lines.length%pageSize;
				g.setColor(0xff0000);
				g.drawString("Version--3.1.0", 5, y+version*lineSpacing, 0);
			}
			
			hasPrev=(scrollOffset>0)?true:false;
			
			//draw key event label
			if(!hasMore){
			    if(left!=null){
			    	TextUtil.drawOutlinedText(g,left, 3, screenHeight-titleFontHeight, 0x333333, 0xFFFFFF, 0 );	
			    }
			}else{
				TextUtil.drawOutlinedText(g,"下翻", 3, screenHeight-titleFontHeight, 0x333333, 0xFFFFFF, 0 );	
			}
			
			if(!hasPrev){
				if(right!=null){
					TextUtil.drawOutlinedText(g,right, screenWidth-3-titleFont.stringWidth(right), screenHeight-titleFontHeight, 0x333333, 0xFFFFFF, 0 );
				}
			}else{
				TextUtil.drawOutlinedText(g,"上翻", screenWidth-3-titleFont.stringWidth("上翻"), screenHeight-titleFontHeight, 0x333333, 0xFFFFFF, 0 );
			}
		}
		
		
	/**
	 * Set by the key-event thread and cleared by run before it acts, so each confirm press
	 * triggers at most one action.
	 */
	private static boolean actionPending=false;
	/**
	 * Must be true before run starts, or the loop ends at once; finish clears it.
	 */
	public static boolean running=false;
	
	public final void run() {
	    while(running){	
	    	if(actionPending){
	    	    actionPending=false;
	    	    switch(state){
	    		// What fills feeInfos and moves on from the waiting state is left to
	    		// NetInfoFetcher.
	    		case STATE_FEE_INFO:
	    			setState(STATE_WAITING);
		    	    new NetInfoFetcher(this);
		    	    break;
	    		case STATE_FREE_MESSAGE:
	    			// The fail page is set before sending, so it stays if the result is not 0, 1
	    			// or 2.
	    			setState(STATE_SEND_FAIL);
	    			PayStore.sendSms(feeInfos[0].getAddress(), feeInfos[0].getPort());
                    switch (PayStore.getSendResult()) {
                        case 0:
                            setState(STATE_PAY_INFO);
                            freeSmsSent=true;
                            break;
                        case 1:
                            setState(STATE_SEND_FAIL);
                            break;
                        case 2:
                            setState(STATE_SEND_CANCEL);
                    }
                	break;
	    		case STATE_PAY_INFO:
	    			setState(STATE_PAY_SENDING);
	    			PayStore.sendSms(getFeeInfo(feeIndex).getAddress(),getFeeInfo(feeIndex).getPort());
	    			switch (PayStore.getSendResult()) {
                        case 0:
                            // The incremented index is saved before the stored count is read back.
                            // Setting STATE_PAY_INFO first rebuilds the text for the new index,
                            // and the success page is then drawn over it.
                            PayStore.saveState(payCode,++feeIndex);
                            byte record = PayStore.readCount(payCode);
                            if (record == feeLimit) {
                        	    setState(STATE_PAY_INFO);
                        	    setState(STATE_PAY_SUCCESS);
                        	    if(sendMode==1)
                        	    	PayStore.clear(payCode);
                            }else{
                        	    setState(STATE_PAY_INFO);
                            }
                            break;
                        case 1:
                        	setState(STATE_PAY_FAIL);
                        	break;
                        case 2:
                        	setState(STATE_PAY_CANSEL);
                        	break;
	    			}	
	    		}
	    	}

	        try
	        {
	            // About ten frames a second, which drives the progress bar and the blinking
	            // footer.
	            Thread.sleep(100);
	            repaint();
	        }
	        catch (InterruptedException e)
	        {
	        	e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * NUM5 and STAR act like the left soft key and POUND like the right one. While more text
	 * remains, confirm scrolls forward one page instead of acting, and back does the same in
	 * reverse.
	 */
	private static final byte mapKeyToAction(int keyCode) {
	    if(keyCode==KEY_LEFT || keyCode==Canvas.KEY_NUM5 || keyCode==Canvas.KEY_STAR){
	    	if(!hasMore){
	    		return 0;
	    	}else{
	    		scrollOffset+=pageSize;
	    	}
	    }else if(keyCode==KEY_RIGHT || keyCode==Canvas.KEY_POUND){
	    	if(!hasPrev){
	    		return 1;
	    	}else{
	    		scrollOffset-=pageSize;
	    	}
	    }
	    return -1;
	 }
	
	/**
	 * i is a state code; STATE_PAY_SUCCESS or STATE_PAY_FAIL is handed to Launcher as the result.
	 */
	private static final void finish(int i){
		// Stops run() after its current iteration before control goes back to Launcher.
		running = false;
		Launcher.setResult(i);
	    Launcher.returnToScreen();
	    Launcher.signal();
	}
	
	//还原编码过的文本,格式不对时返回错误提示
	private static  String restoreText(String text){
    	if(text.equals(""))
    		return "";
    	String encryString=text;		
		try {

			StringBuffer sb = new StringBuffer();
			for(int j=0;j<encryString.length();j++){
				int i=(int)encryString.charAt(j);
				i=i-33;
				sb.append(i);
			}
			
			String str = new String(sb);	
			
			int len = Integer.parseInt(str.substring(str.length()-5, str.length()));
			String timesStr = str.substring(str.length()-5-len, str.length()-5);
			String targetStr = str.substring(0, str.length()-5-len);

			// Each descriptor pair yields one byte, so the array holds half the descriptor length.
			byte[] result = new byte[timesStr.length()>>1];
			int count=0;
			int pos = 0;
			for(int j=0;j<timesStr.length();j++){	
				if(Integer.parseInt(String.valueOf(timesStr.charAt(j)))==0){
					j+=1;
					int timesLen = Integer.parseInt(String.valueOf(timesStr.charAt(j)));
					byte len1 = (byte)Integer.parseInt(targetStr.substring(pos,pos+timesLen));
					pos += timesLen;
					result[count++]=(byte)-len1;
				}else{
					j+=1;
					int timesLen = Integer.parseInt(String.valueOf(timesStr.charAt(j)));
					byte len1 = (byte)Integer.parseInt(targetStr.substring(pos,pos+timesLen));
					pos += timesLen;
					result[count++]=len1;
				}
			}
			return new String(result);
		}catch (Exception e) {
			return "密文不对,请更正";
		}
	}
	
	/**
	 * Returns the first decoded line from the resource that open read.
	 */
	static String getServerAddress() {
		return cpInfo;
	}

	/**
	 * Returns the price parsed from that resource's second line.
	 */
	static int getRequestData() {
		return price;
	}
	
	/**
	 * Stores the list and persists it at once, so a later isPaid can compute feeLimit without
	 * another network fetch.
	 */
	static void setFeeInfos(NetInfo[] infos) {
		feeInfos = infos;
		saveFeeInfos();
	}
	
	/**
	 * True once the free SMS has gone through in run.
	 */
	static boolean isCharged() {
		return freeSmsSent;
	}
	
	static void refresh(){
		instance.repaint();
	}
	
	/**
	 * Lets other code switch pages through setState, so the text is prepared before the state
	 * changes.
	 */
	static void changeState(byte state){
	    setState(state);	
	}

}

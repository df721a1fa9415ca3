package com.belneno.pc;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

final class AnsiTextPane extends JTextPane {
    private final MutableAttributeSet style = new SimpleAttributeSet(); private Color fg=Main.TERMINAL_TEXT, bg=new Color(8,12,20); private boolean bold; private int savedCaret=-1;
    private final StringBuilder esc=new StringBuilder(); private boolean inEsc, pendingCR;
    AnsiTextPane(){setEditorKit(new StyledEditorKit()); setBackground(bg); setForeground(fg); setCaretColor(Color.WHITE); setFont(Main.mono()); setEditable(false);}    @Override public void setFont(Font f){super.setFont(f); if(style!=null){StyleConstants.setFontFamily(style,f.getFamily()); StyleConstants.setFontSize(style,f.getSize());}}
    void append(String text){if(!SwingUtilities.isEventDispatchThread()){SwingUtilities.invokeLater(()->append(text));return;}
        for(int i=0;i<text.length();i++){char c=text.charAt(i); if(inEsc){
                // OSC sequences are collected until BEL; other sequences end at their final byte.
                if(esc.length()==0){if(c!='['&&c!=']'){handleEscape(String.valueOf(c));inEsc=false;}else esc.append(c);continue;}
                if(esc.length()>0 && esc.charAt(0)==']'){if(c=='\u0007'){esc.setLength(0);inEsc=false;}else esc.append(c);continue;}
                esc.append(c); if(c>='@'&&c<='~'){handleEscape(esc.toString());esc.setLength(0);inEsc=false;}
            } else if(c=='\u001b'){inEsc=true;esc.setLength(0);}
            else if(c=='\r'){pendingCR=true;}
            else if(c=='\n'){if(pendingCR)setCaretPosition(getStyledDocument().getLength());pendingCR=false;insert("\n");}
            else{if(pendingCR){moveToLineStart();pendingCR=false;} if(c=='\t')insert("    "); else if(c=='\b')erasePreviousCharacter(); else if(c>=' ')insert(String.valueOf(c));}}}
    private int lineColumn(){String s=getText(); int c=Math.min(getCaretPosition(),s.length()); int start=s.lastIndexOf('\n',Math.max(0,c-1)); return c-start-1;}
    private void insert(String t){try{StyledDocument d=getStyledDocument(); int c=getCaretPosition(); if(!t.equals("\n") && c<d.getLength()&&d.getText(c,1).charAt(0)!='\n')d.remove(c,1); d.insertString(c,t,style); setCaretPosition(c+t.length());}catch(BadLocationException ignored){}}
    private void moveToLineStart(){String s=getText(); int c=Math.min(getCaretPosition(),s.length()); int p=s.lastIndexOf('\n',Math.max(0,c-1)); setCaretPosition(p+1);}
    private void erasePreviousCharacter(){int c=getCaretPosition(); if(c<=0)return; try{StyledDocument d=getStyledDocument(); if(d.getText(c-1,1).charAt(0)!='\n')d.remove(c-1,1); setCaretPosition(c-1);}catch(BadLocationException ignored){}}
    // A pending return applies before any sequence but a style change, which moves nothing.
    private void handleEscape(String s){if(pendingCR&&!s.endsWith("m")){moveToLineStart();pendingCR=false;} if(s.startsWith("[")){String b=s.substring(1);char f=b.charAt(b.length()-1);String p=b.substring(0,b.length()-1);
            if(f=='m')sgr(p);else if(f=='H'||f=='f')cursor(p);else if(f=='A'||f=='B'||f=='C'||f=='D')move(f,number(p,1));else if(f=='G')column(number(p,1));else if(f=='J')eraseScreen(number(p,0));else if(f=='K')eraseLine(number(p,0));else if(f=='s')savedCaret=getCaretPosition();else if(f=='u'&&savedCaret>=0)setCaretPosition(Math.min(savedCaret,getStyledDocument().getLength()));else if(f=='d')line(number(p,1));}
        else if(s.equals("7"))savedCaret=getCaretPosition(); else if(s.equals("8")&&savedCaret>=0)setCaretPosition(Math.min(savedCaret,getStyledDocument().getLength()));}
    private int number(String p,int d){try{p=p.replace("?",""); if(p.contains(";"))p=p.substring(0,p.indexOf(';')); return p.isEmpty()?d:Integer.parseInt(p);}catch(Exception e){return d;}}
    private int[] params(String p,int d){if(p.isEmpty())return new int[]{d,d};String[] a=p.replace("?","").split(";",-1);int[] r=new int[a.length];for(int i=0;i<a.length;i++)r[i]=number(a[i],d);return r;}
    private void sgr(String p){for(int c:params(p,0)){if(c==0){fg=Main.TERMINAL_TEXT;bg=new Color(8,12,20);bold=false;}else if(c==1)bold=true;else if(c==22)bold=false;else if(c==39)fg=Main.TERMINAL_TEXT;else if(c==49)bg=new Color(8,12,20);else if(c>=30&&c<=37)fg=ansi(c-30,false);else if(c>=40&&c<=47)bg=ansi(c-40,false);else if(c>=90&&c<=97)fg=ansi(c-90,true);else if(c>=100&&c<=107)bg=ansi(c-100,true);}StyleConstants.setForeground(style,fg);StyleConstants.setBackground(style,bg);StyleConstants.setBold(style,bold);}
    private Color ansi(int n,boolean b){Color[]c={Color.BLACK,Color.RED,Color.GREEN,Color.YELLOW,Color.BLUE,Color.MAGENTA,Color.CYAN,Color.WHITE};Color r=c[Math.max(0,Math.min(7,n))];return b?r.brighter():r;}
    private void cursor(String p){int[] a=params(p,1);String s=getText();int r=Math.max(1,a[0]);int col=a.length>1?Math.max(1,a[1]):1;int pos=0;for(int i=1;i<r;i++){int n=s.indexOf('\n',pos);if(n<0){pos=s.length();break;}pos=n+1;}setCaretPosition(Math.min(s.length(),pos+col-1));}
    private void move(char dir,int n){int c=getCaretPosition();String s=getText();if(dir=='C')setCaretPosition(Math.min(s.length(),c+n));else if(dir=='D')setCaretPosition(Math.max(0,c-n));else if(dir=='A'){int col=lineColumn(),start=s.lastIndexOf('\n',Math.max(0,c-1)),end=c;for(int i=0;i<n&&start>=0;i++){end=start;start=s.lastIndexOf('\n',start-1);}setCaretPosition(Math.max(0,Math.min(start+1+col,end)));}else if(dir=='B'){int p=c;for(int i=0;i<n;i++){int n2=s.indexOf('\n',p);p=n2<0?s.length():n2+1;}setCaretPosition(p);}}private void column(int col){int c=getCaretPosition();int start=getText().lastIndexOf('\n',Math.max(0,c-1));setCaretPosition(Math.min(getText().length(),start+col));}private void line(int row){cursor(row+";1");}
    private void eraseLine(int mode){int c=getCaretPosition();int start=getText().lastIndexOf('\n',Math.max(0,c-1))+1;int end=getText().indexOf('\n',c);if(end<0)end=getText().length();try{getStyledDocument().remove(mode==0?c:start,mode==2?end-start:mode==1?c-start:end-c);}catch(BadLocationException ignored){}}
    private void eraseScreen(int mode){if(mode==2||mode==3)setText("");else if(mode==0)try{getStyledDocument().remove(getCaretPosition(),getStyledDocument().getLength()-getCaretPosition());}catch(BadLocationException ignored){}}
}

package com.belneno.pc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class ForwardingWindow extends JDialog {
    private final Main.SessionProfile profile;private final NativeSshConnection connection=new NativeSshConnection();
    private final JLabel status=new JLabel("Connecting…");private int actualPort;private String tunnelId;private boolean started;
    ForwardingWindow(JFrame owner,Main.SessionProfile p,int local,String host,int port){super(owner,"Port forwarding · "+p.name(),false);profile=p;setSize(430,180);setLocationRelativeTo(owner);setLayout(new BorderLayout(10,10));JPanel c=new JPanel(new GridLayout(0,1,6,6));c.setBorder(BorderFactory.createEmptyBorder(18,18,8,18));c.add(new JLabel("127.0.0.1:"+local+"  →  "+host+":"+port));status.setForeground(Main.MUTED);c.add(status);add(c,BorderLayout.CENTER);JButton stop=new JButton("Stop forwarding");stop.addActionListener(e->dispose());JPanel s=new JPanel(new FlowLayout(FlowLayout.RIGHT));s.add(stop);add(s,BorderLayout.SOUTH);
     // The label shows the requested port; the status shows the port startLocalForward actually
     // bound. Callbacks may run off the Swing thread, so label updates go through invokeLater.
     // connect reports progress and shell output through the same callback, so the forward
     // starts once, on the first call after the connection is ready.
     connection.connect(p,ignored->{if(started||!connection.isReady())return;started=true;try{actualPort=connection.startLocalForward(local,host,port);tunnelId=TunnelRegistry.add(p.name(),"127.0.0.1:"+actualPort+" → "+host+":"+port,this::dispose);SwingUtilities.invokeLater(()->status.setText("Active on 127.0.0.1:"+actualPort));}catch(Exception e){SwingUtilities.invokeLater(()->status.setText("Error: "+e.getMessage()));}},e->SwingUtilities.invokeLater(()->status.setText("SSH error: "+e.getMessage())),this);}
    /**
     * This runs for both the stop button and the registry's callback.
     */
    @Override public void dispose(){TunnelRegistry.remove(tunnelId);connection.close();super.dispose();}
}

/*
 * Shows a non-modal dialog that holds one SSH remote forward, from a server port to host:port,
 * while the dialog is open. Once the connection is ready, the constructor's callback binds the
 * forward once and records it in TunnelRegistry with dispose as its stop action. Dispose removes
 * that entry and closes the connection.
 */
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

final class RemoteForwardingWindow extends JDialog {
    /**
     * Owned only by this dialog and closed in dispose.
     */
    private final NativeSshConnection connection=new NativeSshConnection();
    /**
     * started keeps the forward from binding twice, and tunnelId stays null until a forward is
     * bound.
     */
    private final JLabel status=new JLabel("Connecting…");private String tunnelId;private boolean started;
    /**
     * The label shows the requested bind port, while status and the registry entry use the port
     * the server reports.
     */
    RemoteForwardingWindow(JFrame owner,Main.SessionProfile p,int bind,String host,int port){super(owner,"Remote forwarding · "+p.name(),false);setSize(430,180);setLocationRelativeTo(owner);setLayout(new BorderLayout(10,10));JPanel c=new JPanel(new GridLayout(0,1,6,6));c.setBorder(BorderFactory.createEmptyBorder(18,18,8,18));c.add(new JLabel("server:"+bind+"  →  "+host+":"+port));status.setForeground(Main.MUTED);c.add(status);add(c,BorderLayout.CENTER);JButton stop=new JButton("Stop forwarding");stop.addActionListener(e->dispose());JPanel s=new JPanel(new FlowLayout(FlowLayout.RIGHT));s.add(stop);add(s,BorderLayout.SOUTH);
     // As in ForwardingWindow, the callback also carries progress and shell output, so the
     // remote forward is bound once, on the first call after the connection is ready.
     connection.connect(p,ignored->{if(started||!connection.isReady())return;started=true;try{int bound=connection.startRemoteForward(bind,host,port);tunnelId=TunnelRegistry.add(p.name(),"server:"+bound+" → "+host+":"+port,this::dispose);SwingUtilities.invokeLater(()->status.setText("Active on server port "+bound));}catch(Exception e){SwingUtilities.invokeLater(()->status.setText("Error: "+e.getMessage()));}},e->SwingUtilities.invokeLater(()->status.setText("SSH error: "+e.getMessage())),this);}
    /**
     * Runs from the Stop button and from the registry's stop action alike.
     */
    @Override public void dispose(){TunnelRegistry.remove(tunnelId);connection.close();super.dispose();}
}

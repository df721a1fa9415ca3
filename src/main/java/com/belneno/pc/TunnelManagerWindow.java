/*
 * Modeless dialog listing the tunnels held in TunnelRegistry, each shown as its name and endpoint.
 * The list is a snapshot copied into the model when the dialog opens and whenever Refresh or Stop
 * is pressed. Stopping runs the tunnel's own stop action and then reloads, so the view shows
 * whatever that action left in the registry.
 */
package com.belneno.pc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class TunnelManagerWindow extends JDialog
{
    private final DefaultListModel<TunnelRegistry.Tunnel> model = new DefaultListModel<>();
    private final JList<TunnelRegistry.Tunnel> list = new JList<>(model);

    TunnelManagerWindow(JFrame owner)
    {
        // false makes the dialog modeless, so the owner window stays usable while it is open.
        super(owner, "Tunnel manager", false);
        setSize(620, 330);
        setLocationRelativeTo(owner);
        setLayout(new BorderLayout(8, 8));
        list.setFont(Main.UI);
        list.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focused)
            {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
                // The cast holds because the model is only ever filled with Tunnel values.
                TunnelRegistry.Tunnel tunnel = (TunnelRegistry.Tunnel) value;
                label.setText(tunnel.name() + "  ·  " + tunnel.endpoint());
                return label;
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton refresh = new JButton("Refresh");
        JButton stop = new JButton("Stop selected");
        refresh.addActionListener(event -> reload());
        stop.addActionListener(event ->
        {
            TunnelRegistry.Tunnel tunnel = list.getSelectedValue();
            if (tunnel != null)
            {
                // The row disappears after the reload only if the stop action has already removed
                // the tunnel from the registry.
                tunnel.stop().run();
                reload();
            }
        });
        buttons.add(refresh);
        buttons.add(stop);
        add(buttons, BorderLayout.SOUTH);
        reload();
    }

    void reload()
    {
        // Clearing and refilling drops rows for tunnels no longer registered and also resets the
        // selection.
        model.clear();
        TunnelRegistry.list().forEach(model::addElement);
    }
}

/*
 * Browses a remote directory over SFTP in a Swing dialog. The listing sits in a sortable,
 * filterable table, and the dialog can navigate, upload, download, create, rename and delete
 * entries, and open regular files in child editor dialogs. Every remote call goes through run():
 * it sets busy on the event thread, hands a Callable to one daemon worker thread, and posts the
 * result or the error back to the event thread. Since busy is cleared only in those posted
 * callbacks, at most one operation is in flight. Changes to the server go through mutate, which
 * lists the directory again afterwards. connect opens the session after construction and dispose
 * closes it on the worker, while the closed flag stops late callbacks and running transfers.
 */
package com.belneno.pc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.TransferListener;

final class SftpWindow extends JDialog {
    private final Main.SessionProfile profile;
    /**
     * When this is null, connect creates a NativeSshConnection and asks it for the client;
     * otherwise the factory supplies the client and connection is left null, so nothing else is
     * closed on reconnect or dispose.
     */
    private final Callable<SFTPClient> connectionFactory;
    private NativeSshConnection connection;
    private SFTPClient sftp;
    /**
     * A single thread runs submitted tasks one after another, so the close task queued by dispose
     * waits for any running transfer; as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "belneno-file-manager");
        t.setDaemon(true);
        return t;
    });

    private final JTextField path = new JTextField();
    private final JTextField search = new JTextField(18);
    private final JCheckBox hidden = new JCheckBox("Hidden files", true);
    private final JLabel status = new JLabel("Connecting to SFTP…");
    private final JLabel count = new JLabel(" ");
    private final JLabel state = new JLabel("Connecting…");
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final FileTable model = new FileTable();
    private final JTable table = new JTable(model);
    private final TableRowSorter<FileTable> sorter = new TableRowSorter<>(model);
    /**
     * Holds every button made through button(); updateActions enables all of them whenever the
     * window is neither busy nor closed, then narrows the ones that depend on selection or
     * connection.
     */
    private final List<JButton> controls = new ArrayList<>();
    /**
     * Open editor dialogs; edit() searches it to reuse an editor for the same path, and
     * Editor.dispose removes its own entry.
     */
    private final List<Editor> editors = new ArrayList<>();
    /**
     * Stack of previously shown paths: navigate pushes the path being left, and back pops only
     * after the earlier path lists successfully.
     */
    private final Deque<String> history = new ArrayDeque<>();
    /**
     * Empty until the first listing arrives; navigate uses the empty value to avoid pushing a
     * history entry for the initial load.
     */
    private String current = "";
    private String home = ".";
    /**
     * Read and written only on the event thread; closed is volatile because the worker thread also
     * reads it inside transfer callbacks.
     */
    private boolean busy;
    private volatile boolean closed;
    private JButton upload, download, edit, rename, delete, newFile, newFolder, back, up, homeButton;

    private static final Color LINE = new Color(226, 222, 234),
            SELECTED = new Color(230, 221, 244);
    /**
     * Month names come from the default locale because the pattern is built without one.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern(
            "dd MMM yyyy  HH:mm");

    /**
     * Uses no factory, so connect opens its own NativeSshConnection.
     */
    SftpWindow(JFrame owner, Main.SessionProfile profile) {
        this(owner, profile, null);
    }

    SftpWindow(JFrame owner, Main.SessionProfile profile,
            Callable<SFTPClient> connectionFactory) {
        super(owner, "File manager · " + profile.name() + " · BelneNo " + Main.VERSION, false);
        this.profile = profile;
        this.connectionFactory = connectionFactory;
        // The close button does nothing by itself; the windowClosing handler routes it through
        // requestClose, which refuses while busy and asks editors about unsaved text.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(1020, 620));
        setSize(1180, 740);
        setLocationRelativeTo(owner);
        build();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                requestClose();
            }
        });
        // Deferred so connect runs after the constructor has returned; connect itself then moves
        // the network work onto the worker.
        SwingUtilities.invokeLater(this::connect);
    }

    private void build() {
        JPanel root = panel(new BorderLayout(), Main.BG);
        setContentPane(root);
        JPanel top = panel(new BorderLayout(16, 0), Color.WHITE);
        top.setBorder(new EmptyBorder(18, 22, 16, 22));
        JPanel titleBox = panel(new GridLayout(2, 1, 0, 5), Color.WHITE);
        JLabel title = new JLabel("File manager");
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 23));
        title.setForeground(Main.TEXT);
        titleBox.add(title);
        titleBox.add(label(profile.name() + "  ·  " + profile.displayHost(), Main.MUTED));
        top.add(titleBox, BorderLayout.CENTER);
        state.setFont(Main.UI);
        state.setForeground(Main.MUTED);
        top.add(state, BorderLayout.EAST);
        root.add(top, BorderLayout.NORTH);

        JPanel body = panel(new BorderLayout(12, 12), Main.BG);
        body.setBorder(new EmptyBorder(14, 14, 12, 14));
        JPanel side = panel(new BorderLayout(), Main.PANEL_2);
        side.setBorder(new EmptyBorder(16, 12, 16, 12));
        side.setPreferredSize(new Dimension(165, 0));
        JPanel nav = panel(new GridLayout(0, 1, 0, 10), Main.PANEL_2);
        nav.add(label("LOCATIONS", Main.MUTED));
        // The lambda reads home at click time, so it follows the path resolved by the most recent
        // connect.
        homeButton = button("Home directory", false, () -> navigate(home));
        nav.add(homeButton);
        nav.add(button("Server root /", false, () -> navigate("/")));
        nav.add(button("Reconnect", false, this::connect));
        side.add(nav, BorderLayout.NORTH);
        side.add(label("SFTP · Encrypted", Main.MUTED), BorderLayout.SOUTH);
        body.add(side, BorderLayout.WEST);

        JPanel content = panel(new BorderLayout(0, 10), Main.BG);
        JPanel pathBar = panel(new BorderLayout(8, 0), Main.BG);
        JPanel navButtons = panel(new FlowLayout(FlowLayout.LEFT, 4, 0), Main.BG);
        back = button("Back", false, this::back);
        // Computes the parent of current when clicked, not when built.
        up = button("Up", false, () -> navigate(SftpFiles.parent(current)));
        navButtons.add(back);
        navButtons.add(up);
        pathBar.add(navButtons, BorderLayout.WEST);
        styleField(path);
        path.setToolTipText("Remote path — press Enter to open");
        // Pressing Enter opens the typed path; navigate ignores a blank one.
        path.addActionListener(event -> navigate(path.getText().trim()));
        pathBar.add(path, BorderLayout.CENTER);
        JButton refresh = button("Refresh", false, this::refresh);
        pathBar.add(refresh, BorderLayout.EAST);
        content.add(pathBar, BorderLayout.NORTH);

        JPanel toolbar = panel(new FlowLayout(FlowLayout.LEFT, 6, 0), Main.BG);
        upload = button("Upload files", true, this::upload);
        download = button("Download", false, this::download);
        edit = button("Edit", false, this::edit);
        newFile = button("New file", false, () -> create(false));
        newFolder = button("New folder", false, () -> create(true));
        rename = button("Rename", false, this::rename);
        delete = button("Delete", false, this::delete);
        delete.setForeground(new Color(169, 46, 66));
        for (JButton item : List.of(upload, download, edit, newFile, newFolder, rename, delete))
            toolbar.add(item);
        content.add(toolbar, BorderLayout.CENTER);

        JPanel filterBar = panel(new BorderLayout(12, 0), Main.BG);
        JPanel filters = panel(new FlowLayout(FlowLayout.LEFT, 6, 0), Main.BG);
        filters.add(label("Filter files", Main.MUTED));
        styleField(search);
        filters.add(search);
        hidden.setOpaque(false);
        hidden.setFont(Main.UI);
        hidden.setForeground(Main.MUTED);
        filters.add(hidden);
        filterBar.add(filters, BorderLayout.CENTER);
        count.setFont(Main.UI);
        count.setForeground(Main.MUTED);
        filterBar.add(count, BorderLayout.EAST);
        content.add(filterBar, BorderLayout.SOUTH);

        // The path bar, toolbar and filter bar are stacked above the table within one panel.
        JPanel tableWrap = panel(new BorderLayout(0, 10), Main.BG);
        tableWrap.add(content, BorderLayout.NORTH);
        table.setRowHeight(36);
        table.setFont(Main.UI);
        table.setForeground(Main.TEXT);
        table.setBackground(Color.WHITE);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setFillsViewportHeight(true);
        table.setSelectionBackground(SELECTED);
        table.setSelectionForeground(Main.TEXT);
        table.setRowSorter(sorter);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setFont(Main.UI.deriveFont(Font.BOLD));
        table.getTableHeader().setPreferredSize(new Dimension(0, 36));
        table.getTableHeader().setBackground(Main.PANEL_2);
        // The five widths match FileTable's five columns in order, and every column gets the
        // custom renderer.
        int[] widths = { 340, 95, 100, 180, 95 };
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(new CellRenderer());
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createLineBorder(LINE));
        scroll.getViewport().setBackground(Color.WHITE);
        tableWrap.add(scroll, BorderLayout.CENTER);
        body.add(tableWrap, BorderLayout.CENTER);
        root.add(body, BorderLayout.CENTER);

        JPanel bottom = panel(new BorderLayout(16, 0), Color.WHITE);
        bottom.setBorder(new EmptyBorder(10, 20, 10, 20));
        status.setFont(Main.UI);
        status.setForeground(Main.MUTED);
        bottom.add(status, BorderLayout.CENTER);
        progress.setPreferredSize(new Dimension(200, 17));
        progress.setStringPainted(true);
        progress.setVisible(false);
        bottom.add(progress, BorderLayout.EAST);
        root.add(bottom, BorderLayout.SOUTH);

        // Any selection change recomputes which toolbar actions apply.
        table.getSelectionModel().addListSelectionListener(event -> updateActions());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event))
                    openSelected();
            }

            @Override
            public void mousePressed(MouseEvent event) {
                popup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                popup(event);
            }
        });
        // Filtering reruns on every keystroke in the search field.
        search.getDocument().addDocumentListener(change(this::filter));
        hidden.addActionListener(event -> filter());
        bind(table, "ENTER", this::openSelected);
        bind(table, "F2", this::rename);
        bind(table, "DELETE", this::delete);
        bind(getRootPane(), "F5", this::refresh);
        bind(getRootPane(), "alt UP", () -> navigate(SftpFiles.parent(current)));
        // Dropping local files on the table uploads them into the current remote folder; canImport
        // refuses while an operation is running or no client exists.
        table.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return !busy && sftp != null && support.isDataFlavorSupported(
                        DataFlavor.javaFileListFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                if (!canImport(support))
                    return false;
                try {
                    List<File> files = new ArrayList<>();
                    // Items that are not File objects are skipped rather than rejected.
                    for (Object dropped : (List<?>) support.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor))
                        if (dropped instanceof File file)
                            files.add(file);
                    uploadFiles(files);
                    return true;
                } catch (Exception error) {
                    showError(error);
                    return false;
                }
            }
        });
        // sftp is still null here, so the table, path field and remote actions start disabled.
        updateActions();
    }

    /**
     * Reconnects from scratch on the worker, closing any previous client and connection before
     * opening new ones; ignored while busy or after the window has closed.
     */
    private void connect() {
        if (busy || closed)
            return;
        state.setText("Connecting…");
        state.setForeground(Main.MUTED);
        run("Connecting to " + profile.displayHost() + "…", () -> {
            if (sftp != null) {
                try {
                    sftp.close();
                } catch (IOException ignored) {
                }
                sftp = null;
            }
            if (connection != null)
                connection.close();
            // Only the default path owns a NativeSshConnection; with a factory the field is nulled
            // so a later close cannot touch a connection this window did not create.
            connection = connectionFactory == null ? new NativeSshConnection() : null;
            try {
                sftp = connectionFactory == null
                        ? connection.connectSftp(profile, this)
                        : connectionFactory.call();
                // Listing "." reveals the server's starting directory; its resolved path becomes
                // home.
                return SftpFiles.list(sftp, ".");
            } catch (Exception error) {
                if (sftp != null) {
                    try {
                        sftp.close();
                    } catch (IOException ignored) {
                    }
                    sftp = null;
                }
                if (connection != null)
                    connection.close();
                throw error;
            }
        }, result -> {
            // History is cleared because old paths came from the previous session.
            home = result.path();
            history.clear();
            applyListing(result);
            state.setText("● Connected");
            state.setForeground(new Color(34, 130, 86));
        });
    }

    /**
     * Lists target on the worker and shows it on success. from is captured first, so a path is
     * pushed only when the shown folder really changes. Moving from /var to /var/log pushes /var.
     * A refresh (navigate(current)) returns the same path and pushes nothing.
     */
    private void navigate(String target) {
        if (busy || sftp == null || target.isBlank())
            return;
        String from = current;
        run("Opening " + target + "…", () -> SftpFiles.list(sftp, target), result -> {
            if (!from.isEmpty() && !from.equals(result.path()))
                history.push(from);
            applyListing(result);
        });
    }

    /**
     * Peeks instead of popping so that a failed listing leaves the entry for another try.
     */
    private void back() {
        if (busy || history.isEmpty())
            return;
        String target = history.peek();
        run("Opening " + target + "…", () -> SftpFiles.list(sftp, target), result -> {
            history.pop();
            applyListing(result);
        });
    }

    /**
     * With no client, refresh means reconnect; otherwise it re-lists the current folder.
     */
    private void refresh() {
        if (sftp == null)
            connect();
        else
            navigate(current);
    }

    /**
     * Selection is cleared before entries are swapped, because selected row indices would
     * otherwise point into the new list. filter then reapplies the search and hidden-file rules
     * and the item count.
     */
    private void applyListing(SftpFiles.Listing result) {
        current = result.path();
        path.setText(current);
        table.clearSelection();
        model.entries = result.entries();
        model.fireTableDataChanged();
        filter();
        status.setText("Ready · " + current + "  ·  Drop files here to upload");
        updateActions();
    }

    /**
     * Builds a fresh row filter that captures the current query. A row is shown when its name
     * contains the query case-insensitively and either hidden files are on or the name does not
     * start with a dot. An empty query matches every name. For the query "LOG", "syslog" is shown
     * while ".bash_log" appears only with Hidden files checked; the counter then reads like "3 /
     * 12 items" (visible / total).
     */
    private void filter() {
        String query = search.getText().toLowerCase(Locale.ROOT);
        sorter.setRowFilter(new RowFilter<>() {
            @Override
            public boolean include(Entry<? extends FileTable, ? extends Integer> row) {
                String name = model.entries.get(row.getIdentifier()).getName();
                return (hidden.isSelected() || !name.startsWith("."))
                        && name.toLowerCase(Locale.ROOT).contains(query);
            }
        });
        count.setText(table.getRowCount() + " / " + model.getRowCount() + " items");
        updateActions();
    }

    /**
     * Converts each view row to a model index, because the sorter reorders and hides rows.
     */
    private List<RemoteResourceInfo> selected() {
        List<RemoteResourceInfo> selected = new ArrayList<>();
        for (int row : table.getSelectedRows())
            selected.add(model.entries.get(table.convertRowIndexToModel(row)));
        return selected;
    }

    /**
     * The button fields are assigned one by one during build, so this returns after the generic
     * pass while upload is still unset.
     */
    private void updateActions() {
        boolean ready = !closed && !busy && sftp != null;
        controls.forEach(button -> button.setEnabled(!closed && !busy));
        path.setEnabled(ready);
        table.setEnabled(ready);
        if (upload == null)
            return;
        List<RemoteResourceInfo> items = selected();
        boolean single = items.size() == 1;
        upload.setEnabled(ready);
        newFile.setEnabled(ready);
        newFolder.setEnabled(ready);
        homeButton.setEnabled(ready);
        // Edit needs exactly one regular file; download needs a non-empty selection of regular
        // files only; Up is off at the root "/".
        edit.setEnabled(ready && single && items.get(0).isRegularFile());
        download.setEnabled(ready && !items.isEmpty() && items.stream()
                .allMatch(RemoteResourceInfo::isRegularFile));
        rename.setEnabled(ready && single);
        delete.setEnabled(ready && !items.isEmpty());
        back.setEnabled(ready && !history.isEmpty());
        up.setEnabled(ready && !current.equals("/"));
    }

    /**
     * Double-click and Enter land here: a single directory is opened, a single regular file goes
     * to the editor, and anything else is ignored.
     */
    private void openSelected() {
        if (busy)
            return;
        List<RemoteResourceInfo> selected = selected();
        if (selected.size() != 1)
            return;
        RemoteResourceInfo item = selected.get(0);
        if (item.isDirectory())
            navigate(SftpFiles.child(current, item.getName()));
        else if (item.isRegularFile())
            edit();
    }

    /**
     * A cancelled prompt returns null and aborts. A name rejected by SftpFiles.child surfaces as
     * IllegalArgumentException and is shown without any server call.
     */
    private void create(boolean directory) {
        if (busy || sftp == null)
            return;
        String name = JOptionPane.showInputDialog(this, directory ? "New folder name:" : "New file name:");
        if (name == null)
            return;
        try {
            String target = SftpFiles.child(current, name);
            mutate(directory ? "Creating folder…" : "Creating file…", () -> {
                if (directory)
                    sftp.mkdir(target);
                else
                    SftpFiles.createFile(sftp, target);
            });
        } catch (IllegalArgumentException error) {
            showError(error);
        }
    }

    /**
     * from is captured so source and target are built against the folder shown when the dialog
     * opened; cancelling or keeping the old name does nothing.
     */
    private void rename() {
        if (busy)
            return;
        List<RemoteResourceInfo> items = selected();
        if (items.size() != 1)
            return;
        String old = items.get(0).getName();
        String from = current;
        String value = JOptionPane.showInputDialog(this, "New name:", old);
        if (value == null || value.equals(old))
            return;
        try {
            String source = SftpFiles.child(from, old);
            String target = SftpFiles.child(from, value);
            mutate("Renaming " + old + "…", () -> SftpFiles.rename(sftp, source, target));
        } catch (IllegalArgumentException error) {
            showError(error);
        }
    }

    private void delete() {
        if (busy)
            return;
        List<RemoteResourceInfo> items = selected();
        if (items.isEmpty())
            return;
        // Starting the reduction from "" puts each of the first eight names on its own bulleted
        // line; with ten selected, eight names are listed and a trailing ellipsis marks the rest.
        String preview = items.stream().limit(8).map(RemoteResourceInfo::getName).reduce("",
                (a, b) -> a + "\n• " + b);
        if (!confirm("Delete " + items.size() + " selected item(s)?\n" + current + preview
                + (items.size() > 8 ? "\n…" : "")
                + "\n\nFolders and their contents will be permanently deleted.", "Delete remote items"))
            return;
        String from = current;
        // Deletes in selection order; an exception stops the loop, leaves the remaining items in
        // place and skips the re-listing that mutate would otherwise do.
        mutate("Deleting selected items…", () -> {
            for (RemoteResourceInfo item : items)
                SftpFiles.delete(sftp, SftpFiles.child(from, item.getName()));
        });
    }

    /**
     * Accepts several files at once; a cancelled chooser uploads nothing.
     */
    private void upload() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Upload files to " + current);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            uploadFiles(Arrays.asList(chooser.getSelectedFiles()));
    }

    /**
     * Rejects the whole batch up front if any entry is not a regular file, such as a dropped
     * directory. It then uploads each file into the folder shown when the upload started and
     * counts only the files actually sent.
     */
    private void uploadFiles(List<File> files) {
        if (busy || sftp == null || files.isEmpty())
            return;
        if (files.stream().anyMatch(file -> !file.isFile())) {
            showError(new IOException(
                    "Choose files to upload. Create and open a remote folder to upload its contents."));
            return;
        }
        String from = current;
        run("Uploading " + files.size() + " file(s)…", () -> {
            int uploaded = 0;
            for (File file : files) {
                String target = SftpFiles.child(from, file.getName());
                // A non-null stat result means a remote entry already exists at that path.
                boolean exists = sftp.statExistence(target) != null;
                // The question is asked on the event thread while the worker waits; answering no
                // skips this file and leaves it out of the count.
                if (exists && !confirmOnEdt("Replace remote file?\n" + target, "Upload conflict"))
                    continue;
                setTransferListener(file.getName());
                SftpFiles.upload(sftp, file.toPath(), target, exists);
                uploaded++;
            }
            // The progress listener is removed once the loop ends, then the folder is listed again
            // so new files show up.
            sftp.getFileTransfer().setTransferListener(null);
            return new TransferResult(SftpFiles.list(sftp, from), uploaded);
        }, result -> {
            applyListing(result.listing());
            status.setText("Uploaded " + result.completed() + " file(s) · " + from);
        });
    }

    /**
     * One file is saved to the chosen file path; several files go into a chosen directory, each
     * under its remote name.
     */
    private void download() {
        if (busy)
            return;
        List<RemoteResourceInfo> items = selected();
        if (items.isEmpty() || items.stream().anyMatch(item -> !item.isRegularFile()))
            return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Download " + items.size() + " file(s)");
        if (items.size() == 1)
            chooser.setSelectedFile(new File(items.get(0).getName()));
        else
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        Path selectedTarget = chooser.getSelectedFile().toPath();
        String from = current;
        run("Downloading " + items.size() + " file(s)…", () -> {
            int downloaded = 0;
            for (RemoteResourceInfo item : items) {
                // Each name is checked, and for batches the resolved local path must sit directly
                // inside the chosen directory. A name that would land elsewhere is refused. In a
                // batch into /home/u/dl, "a.txt" resolves to /home/u/dl/a.txt and passes.
                SftpFiles.validateName(item.getName());
                Path target = items.size() == 1 ? selectedTarget
                        : selectedTarget.resolve(item.getName());
                if (items.size() > 1
                        && !target.toAbsolutePath().normalize().getParent().equals(
                                selectedTarget.toAbsolutePath().normalize()))
                    throw new IOException("Invalid local file name: " + item.getName());
                // Existing local files need confirmation on the event thread; declined files are
                // skipped and not counted.
                boolean exists = Files.exists(target);
                if (exists && !confirmOnEdt("Replace local file?\n" + target, "Download conflict"))
                    continue;
                setTransferListener(item.getName());
                SftpFiles.download(sftp, SftpFiles.child(from, item.getName()), target, exists);
                downloaded++;
            }
            sftp.getFileTransfer().setTransferListener(null);
            return downloaded;
        }, downloaded -> status.setText("Downloaded " + downloaded
                + " file(s) · " + selectedTarget));
    }

    /**
     * Carries the refreshed listing together with how many files were uploaded.
     */
    private record TransferResult(SftpFiles.Listing listing, int completed) {
    }

    /**
     * A task with no result that, unlike Runnable, may throw checked exceptions; mutate supplies
     * the listing afterwards.
     */
    @FunctionalInterface
    private interface Operation {
        void run() throws Exception;
    }

    /**
     * Installs a progress listener for one named file. Its callbacks run on the worker thread
     * while bytes are copied, and every UI update is posted to the event thread.
     */
    private void setTransferListener(String name) {
        sftp.getFileTransfer().setTransferListener(new TransferListener() {
            public TransferListener directory(String ignored) {
                return this;
            }

            public StreamCopier.Listener file(String ignored, long size) {
                return transferred -> {
                    // Aborts the running transfer once the window closes or the worker is interrupted
                    if (closed || Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("Transfer stopped");
                    SwingUtilities.invokeLater(() -> {
                        if (closed)
                            return;
                        progress.setIndeterminate(false);
                        // A zero-size file shows 100 percent. Otherwise the share is capped at
                        // 100, so 512 KB of a 2048 KB file shows 25%.
                        progress.setValue(size == 0 ? 100
                                : (int) Math.min(100.0, transferred * 100.0 / size));
                        progress.setString(progress.getValue() + "%");
                        status.setText(name + " · " + size(transferred) + " / " + size(size));
                    });
                };
            }
        });
    }

    /**
     * Reuses an open editor for the same remote path instead of reading the file again; otherwise
     * reads it on the worker and opens a new editor on success.
     */
    private void edit() {
        if (busy)
            return;
        List<RemoteResourceInfo> items = selected();
        if (items.size() != 1 || !items.get(0).isRegularFile())
            return;
        String target = SftpFiles.child(current, items.get(0).getName());
        for (Editor editor : editors)
            if (editor.document.path().equals(target)) {
                editor.toFront();
                return;
            }
        run("Opening editor…", () -> SftpFiles.read(sftp, target), document -> {
            Editor editor = new Editor(document);
            editors.add(editor);
            editor.setVisible(true);
        });
    }

    /**
     * Right-clicking an unselected row selects only that row, while clicking inside an existing
     * selection keeps it intact. Each menu item copies its button's label and enabled state and
     * triggers it through doClick, so the same guards apply.
     */
    private void popup(MouseEvent event) {
        if (!event.isPopupTrigger() || busy)
            return;
        int row = table.rowAtPoint(event.getPoint());
        if (row >= 0 && !table.isRowSelected(row))
            table.setRowSelectionInterval(row, row);
        JPopupMenu menu = new JPopupMenu();
        for (JButton source : List.of(edit, download, rename, delete, upload, newFile, newFolder)) {
            JMenuItem item = new JMenuItem(source.getText());
            item.setEnabled(source.isEnabled());
            item.addActionListener(click -> source.doClick());
            menu.add(item);
        }
        menu.show(table, event.getX(), event.getY());
    }

    /**
     * Runs the change, then lists the folder that was shown when the change began, so the table
     * reflects the server's new state.
     */
    private void mutate(String message, Operation operation) {
        String from = current;
        run(message, () -> {
            operation.run();
            return SftpFiles.list(sftp, from);
        }, this::applyListing);
    }

    /**
     * Variant with no extra work on failure.
     */
    private <T> void run(String message, Callable<T> operation, Consumer<T> done) {
        run(message, operation, done, () -> {
        });
    }

    /**
     * The only path onto the worker. busy is set and controls are disabled before submission,
     * which rejects new requests until the callback clears busy. Both callbacks return early once
     * the window has closed. On failure the caller's handler runs before updateActions, so editors
     * can restore their state before the error dialog blocks.
     */
    private <T> void run(String message, Callable<T> operation, Consumer<T> done,
            Runnable failed) {
        if (busy || closed)
            return;
        busy = true;
        status.setText(message);
        progress.setVisible(true);
        progress.setIndeterminate(true);
        progress.setString("");
        updateActions();
        worker.submit(() -> {
            try {
                T result = operation.call();
                SwingUtilities.invokeLater(() -> {
                    if (closed)
                        return;
                    busy = false;
                    progress.setVisible(false);
                    progress.setIndeterminate(false);
                    done.accept(result);
                    updateActions();
                });
            } catch (Exception error) {
                SwingUtilities.invokeLater(() -> {
                    if (closed)
                        return;
                    busy = false;
                    progress.setVisible(false);
                    progress.setIndeterminate(false);
                    failed.run();
                    if (sftp == null) {
                        state.setText("Connection failed");
                        state.setForeground(new Color(169, 46, 66));
                    }
                    updateActions();
                    showError(error);
                });
            }
        });
    }

    /**
     * Only an explicit Yes returns true; closing the dialog counts as No.
     */
    private boolean confirm(String message, String title) {
        return JOptionPane.showConfirmDialog(this, message, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Blocks the worker until the user answers on the event thread; after the window closes no
     * dialog is shown and false comes back, so the file is skipped. The one-element array carries
     * the answer out of the lambda.
     */
    private boolean confirmOnEdt(String message, String title) throws Exception {
        boolean[] answer = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            if (!closed)
                answer[0] = confirm(message, title);
        });
        return answer[0];
    }

    /**
     * Falls back to the exception's class name when it has no message, and also writes the text to
     * the status line.
     */
    private void showError(Exception error) {
        String message = error.getMessage() == null ? error.getClass().getSimpleName()
                : error.getMessage();
        status.setText("Failed · " + message);
        JTextArea area = new JTextArea(message, 4, 55);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBackground(Main.BG);
        JOptionPane.showMessageDialog(this, new JScrollPane(area),
                "File operation failed", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Refuses to close during an operation; each editor is then asked in turn, and any editor that
     * keeps its unsaved text cancels the close.
     */
    private void requestClose() {
        if (busy) {
            JOptionPane.showMessageDialog(this,
                    "Wait for the current file operation to finish before closing.");
            return;
        }
        for (Editor editor : List.copyOf(editors))
            if (!editor.canClose())
                return;
        dispose();
    }

    /**
     * Runs its cleanup only once. closed is set first so pending callbacks and transfer listeners
     * stop. Editors are disposed from a snapshot because each removes itself from the list.
     * Closing the client is queued behind any running task, and shutdown lets queued tasks finish
     * while refusing new ones.
     */
    @Override
    public void dispose() {
        if (!closed) {
            closed = true;
            for (Editor editor : List.copyOf(editors))
                editor.dispose();
            worker.submit(() -> {
                try {
                    if (sftp != null)
                        sftp.close();
                } catch (IOException ignored) {
                } finally {
                    if (connection != null)
                        connection.close();
                }
            });
            worker.shutdown();
        }
        super.dispose();
    }

    /**
     * Table model over the latest listing; applyListing replaces entries as a whole. Size and
     * modification time are typed Long so the sorter compares them numerically.
     */
    private final class FileTable extends AbstractTableModel {
        List<RemoteResourceInfo> entries = List.of();
        private final String[] columns = { "Name", "Size", "Type", "Modified", "Permissions" };

        public int getRowCount() {
            return entries.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int column) {
            return columns[column];
        }

        public Class<?> getColumnClass(int column) {
            return column == 1 || column == 3 ? Long.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            RemoteResourceInfo item = entries.get(row);
            FileAttributes attributes = item.getAttributes();
            return switch (column) {
                case 0 -> item.getName();
                // Folders report -1, which sorts them before files by size and which the renderer
                // shows as a dash.
                case 1 -> item.isDirectory() ? -1L : attributes.getSize();
                case 2 -> item.isDirectory() ? "Folder"
                        : item.isRegularFile() ? "File" : "Link / special";
                // Seconds since the epoch, which the renderer turns into a local date.
                case 3 -> attributes.getMtime();
                // Four octal digits, so rw-r--r-- appears as "0644".
                case 4 -> String.format("%04o", attributes.getMode().getPermissionsMask());
                default -> "";
            };
        }
    }

    /**
     * Passes false for focus to suppress the focus border, stripes rows by view index, and looks
     * up the entry through the model index because the sorter may reorder rows.
     */
    private final class CellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focus, int row, int column) {
            super.getTableCellRendererComponent(table, value, selected, false, row, column);
            setBorder(new EmptyBorder(0, 12, 0, 12));
            setIcon(null);
            setFont(Main.UI);
            setBackground(selected ? SELECTED
                    : row % 2 == 0 ? Color.WHITE : new Color(250, 249, 252));
            setForeground(column == 0 ? Main.TEXT : Main.MUTED);
            setHorizontalAlignment(column == 1 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            RemoteResourceInfo item = model.entries.get(table.convertRowIndexToModel(row));
            if (column == 0) {
                setIcon(UIManager.getIcon(item.isDirectory() ? "FileView.directoryIcon"
                        : "FileView.fileIcon"));
                setIconTextGap(10);
                if (item.isDirectory())
                    setFont(Main.UI.deriveFont(Font.BOLD));
            }
            // Values are formatted with size(), for example 1536 as "1.5 KB".
            if (column == 1)
                setText((Long) value < 0 ? "—" : SftpWindow.size((Long) value));
            if (column == 3)
                setText(DATE.format(Instant.ofEpochSecond((Long) value)
                        .atZone(ZoneId.systemDefault())));
            // The permission column's tooltip shows the mode's own text form; every other cell
            // shows the entry name.
            setToolTipText(column == 4 ? item.getAttributes().getMode().toString() : item.getName());
            return this;
        }
    }

    /**
     * Registers the button in controls so updateActions disables it while busy.
     */
    private JButton button(String text, boolean primary, Runnable action) {
        JButton button = styledButton(text, primary, action);
        controls.add(button);
        return button;
    }

    /**
     * Not registered in controls, so the editor's buttons stay enabled when the main window is
     * busy.
     */
    private static JButton styledButton(String text, boolean primary, Runnable action) {
        JButton button = new JButton(text);
        button.setUI(new BasicButtonUI());
        button.setFont(Main.UI);
        button.setForeground(primary ? Color.WHITE : Main.TEXT);
        button.setBackground(primary ? Main.ACCENT : Color.WHITE);
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
                primary ? Main.ACCENT : LINE), new EmptyBorder(7, 11, 7, 11)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(event -> action.run());
        return button;
    }

    private static JPanel panel(java.awt.LayoutManager layout, Color background) {
        JPanel panel = new JPanel(layout);
        panel.setBackground(background);
        return panel;
    }

    private static JLabel label(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(Main.UI);
        label.setForeground(color);
        return label;
    }

    private static void styleField(JTextField field) {
        field.setFont(Main.UI);
        field.setForeground(Main.TEXT);
        field.setBackground(Color.WHITE);
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
                new EmptyBorder(7, 9, 7, 9)));
    }

    /**
     * Runs the same action for inserts, removals and attribute changes.
     */
    private static DocumentListener change(Runnable action) {
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                action.run();
            }

            public void removeUpdate(DocumentEvent event) {
                action.run();
            }

            public void changedUpdate(DocumentEvent event) {
                action.run();
            }
        };
    }

    /**
     * The key text serves both as the keystroke and as the action-map key.
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps the shortcut working while focus is anywhere inside
     * the component.
     */
    private static void bind(JComponent component, String key, Runnable action) {
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(key), key);
        component.getActionMap().put(key, new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Binary units with one decimal, always written with a dot. For example 1023 gives "1023 B",
     * 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    static String size(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024d);
        if (bytes < 1024L * 1024 * 1024)
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024d * 1024));
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024d * 1024 * 1024));
    }

    /**
     * Text editor for one remote file. document is replaced after each save or reload. dirty is
     * set by any text change and cleared by setText or a successful save. saving blocks edits,
     * undo and closing while a save or reload is running.
     */
    private final class Editor extends JDialog {
        private SftpFiles.Document document;
        private final JTextArea text = new JTextArea();
        private final JTextArea numbers = new JTextArea("1");
        private final JLabel info = new JLabel();
        private final UndoManager undo = new UndoManager();
        private final JButton save;
        private boolean dirty, saving;

        Editor(SftpFiles.Document source) {
            super(SftpWindow.this, "Edit · " + source.path(), false);
            document = source;
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setSize(920, 680);
            setMinimumSize(new Dimension(680, 420));
            setLocationRelativeTo(SftpWindow.this);
            JPanel root = panel(new BorderLayout(0, 8), Main.BG);
            root.setBorder(new EmptyBorder(12, 14, 12, 14));
            setContentPane(root);

            JPanel top = panel(new BorderLayout(10, 0), Main.BG);
            top.add(label(source.path(), Main.TEXT), BorderLayout.CENTER);
            JPanel actions = panel(new FlowLayout(FlowLayout.RIGHT, 6, 0), Main.BG);
            // Reloading would discard edits, so canClose asks first; the saving flag and read-only
            // text guard the buffer until the worker returns.
            JButton reload = styledButton("Reload", false, () -> {
                if (busy || saving || !canClose())
                    return;
                saving = true;
                text.setEditable(false);
                // setText on success resets the undo history and dirty; the failure handler only
                // unlocks the text.
                run("Reloading file…", () -> SftpFiles.read(sftp, document.path()), loaded -> {
                    document = loaded;
                    saving = false;
                    text.setEditable(true);
                    setText(loaded.text());
                }, () -> {
                    saving = false;
                    text.setEditable(true);
                    updateEditor();
                });
            });
            save = styledButton("Save to server", true, this::save);
            actions.add(reload);
            actions.add(save);
            top.add(actions, BorderLayout.EAST);
            root.add(top, BorderLayout.NORTH);

            text.setFont(new Font("Consolas", Font.PLAIN, 14));
            text.setTabSize(4);
            text.setMargin(new Insets(10, 10, 10, 10));
            text.setForeground(Main.TEXT);
            text.setBackground(Color.WHITE);
            text.setSelectionColor(SELECTED);
            numbers.setEditable(false);
            numbers.setFocusable(false);
            numbers.setFont(text.getFont());
            numbers.setMargin(new Insets(10, 8, 10, 8));
            numbers.setBackground(Main.PANEL_2);
            numbers.setForeground(Main.MUTED);
            JScrollPane scroll = new JScrollPane(text);
            scroll.setRowHeaderView(numbers);
            scroll.setBorder(BorderFactory.createLineBorder(LINE));
            root.add(scroll, BorderLayout.CENTER);
            text.getDocument().addUndoableEditListener(undo);
            // This listener also fires when setText loads text, which is why setText clears dirty
            // afterwards.
            text.getDocument().addDocumentListener(change(() -> {
                dirty = true;
                updateEditor();
            }));
            text.addCaretListener(event -> updateInfo());

            JTextField find = new JTextField(18);
            styleField(find);
            JPanel bottom = panel(new BorderLayout(10, 0), Main.BG);
            JPanel search = panel(new FlowLayout(FlowLayout.LEFT, 4, 0), Main.BG);
            search.add(label("Find", Main.MUTED));
            search.add(find);
            // Case-sensitive search that starts at the end of the current selection and wraps to
            // the top. With "ab" selected at offset 10, the next match after 12 is found, or else
            // the first match in the file.
            Runnable findNext = () -> {
                String word = find.getText();
                if (word.isEmpty())
                    return;
                int index = text.getText().indexOf(word, text.getSelectionEnd());
                if (index < 0)
                    index = text.getText().indexOf(word);
                if (index >= 0) {
                    text.requestFocusInWindow();
                    text.select(index, index + word.length());
                } else
                    info.setText("Text not found");
            };
            find.addActionListener(event -> findNext.run());
            search.add(styledButton("Next", false, findNext));
            bottom.add(search, BorderLayout.WEST);
            info.setForeground(Main.MUTED);
            bottom.add(info, BorderLayout.EAST);
            root.add(bottom, BorderLayout.SOUTH);

            // Ctrl+S is bound on the root pane so it works wherever focus is within the editor.
            bind(getRootPane(), "ctrl S", this::save);
            bind(text, "ctrl Z", () -> {
                // Undo and redo are refused during a save or reload so the text sent to the server
                // matches what stays on screen.
                if (!saving && undo.canUndo())
                    undo.undo();
            });
            bind(text, "ctrl Y", () -> {
                if (!saving && undo.canRedo())
                    undo.redo();
            });
            bind(getRootPane(), "ctrl F", () -> {
                find.requestFocusInWindow();
                find.selectAll();
            });
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    if (canClose())
                        dispose();
                }
            });
            setText(source.text());
        }

        /**
         * The caret moves to the start, the edits from loading are dropped so undo cannot empty
         * the file, and dirty is cleared after the change listener has set it.
         */
        private void setText(String value) {
            text.setText(value);
            text.setCaretPosition(0);
            undo.discardAllEdits();
            dirty = false;
            updateEditor();
        }

        /**
         * Marks unsaved text with "* " in the title and rebuilds the whole line-number column
         * after every change.
         */
        private void updateEditor() {
            setTitle((dirty ? "* " : "") + "Edit · " + document.path());
            int lines = text.getLineCount();
            StringBuilder numbers = new StringBuilder();
            for (int line = 1; line <= lines; line++)
                numbers.append(line).append('\n');
            this.numbers.setText(numbers.toString());
            updateInfo();
        }

        private void updateInfo() {
            try {
                int line = text.getLineOfOffset(text.getCaretPosition());
                info.setText("UTF-8" + (document.bom() ? " BOM" : "") + " · "
                        + (document.crlf() ? "CRLF" : "LF") + " · Ln " + (line + 1) + ", Col "
                        + (text.getCaretPosition() - text.getLineStartOffset(line) + 1));
            } catch (BadLocationException ignored) {
            }
        }

        /**
         * Does nothing unless there are unsaved changes and no other operation is running. The
         * text is read on the event thread before the worker starts. On success the returned
         * document replaces the old one and the main listing is refreshed; refresh is accepted
         * because run clears busy before calling done.
         */
        private void save() {
            if (busy || saving || !dirty)
                return;
            String content = text.getText();
            saving = true;
            text.setEditable(false);
            run("Saving " + document.path() + "…", () -> SftpFiles.save(sftp, document, content),
                    saved -> {
                        document = saved;
                        dirty = false;
                        saving = false;
                        text.setEditable(true);
                        updateEditor();
                        status.setText("Saved · " + document.path());
                        refresh();
                    }, () -> {
                        saving = false;
                        text.setEditable(true);
                        updateEditor();
                    });
        }

        /**
         * Closing is refused during a save or reload; with unsaved changes it needs the user to
         * confirm discarding them.
         */
        private boolean canClose() {
            return !saving && (!dirty || confirm("Discard unsaved changes?\n" + document.path(),
                    "Unsaved file"));
        }

        /**
         * Removes itself from the parent's list so edit() no longer finds it.
         */
        @Override
        public void dispose() {
            editors.remove(this);
            super.dispose();
        }
    }
}

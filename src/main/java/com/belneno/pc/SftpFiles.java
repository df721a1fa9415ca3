package com.belneno.pc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceFilter;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;

/** The file manager's remote operations and remote path rules. */
final class SftpFiles {
    private static final String BOM = "\uFEFF";

    record Listing(String path, List<RemoteResourceInfo> entries) {}

    /** bom and crlf describe the file on the server; text always has LF line ends and no BOM. */
    record Document(String path, String text, boolean bom, boolean crlf) {}

    private SftpFiles() {}

    /** Lists the canonical form of path, so "." gives the login folder. */
    static Listing list(SFTPClient sftp, String path) throws IOException {
        String canonical = sftp.canonicalize(path);
        return new Listing(canonical, sftp.ls(canonical, (RemoteResourceFilter) item -> !item.getName().equals(".") && !item.getName().equals("..")));
    }

    /** "/" is its own parent, and so is a path with a single element below it. */
    static String parent(String path) {
        String trimmed = path.replaceAll("/+$", "");
        int slash = trimmed.lastIndexOf('/');
        return slash <= 0 ? "/" : trimmed.substring(0, slash);
    }

    static String child(String folder, String name) {
        validateName(name);
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    static void validateName(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/"))
            throw new IllegalArgumentException("Invalid file name: \"" + name + "\"");
    }

    /** Creates an empty file; an existing file is opened without truncation and left as it is. */
    static void createFile(SFTPClient sftp, String path) throws IOException {
        sftp.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT)).close();
    }

    static void rename(SFTPClient sftp, String from, String to) throws IOException {
        sftp.rename(from, to);
    }

    /** A link is removed itself, never followed; a folder goes with everything in it. */
    static void delete(SFTPClient sftp, String path) throws IOException {
        if (sftp.lstat(path).getType() != FileMode.Type.DIRECTORY) {
            sftp.rm(path);
            return;
        }
        for (RemoteResourceInfo item : list(sftp, path).entries())
            delete(sftp, child(path, item.getName()));
        sftp.rmdir(path);
    }

    /** replace says the target exists and the user agreed to replace it. */
    static void upload(SFTPClient sftp, Path local, String remote, boolean replace) throws IOException {
        if (!replace && sftp.statExistence(remote) != null) throw new IOException("Remote file already exists: " + remote);
        sftp.getFileTransfer().upload(new FileSystemFile(local.toFile()), remote);
    }

    static void download(SFTPClient sftp, String remote, Path local, boolean replace) throws IOException {
        if (!replace && Files.exists(local)) throw new IOException("Local file already exists: " + local);
        sftp.getFileTransfer().download(remote, new FileSystemFile(local.toFile()));
    }

    static Document read(SFTPClient sftp, String path) throws IOException {
        String content;
        try (RemoteFile file = sftp.open(path); InputStream in = file.new RemoteFileInputStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        boolean bom = content.startsWith(BOM);
        if (bom) content = content.substring(1);
        return new Document(path, content.replace("\r\n", "\n"), bom, content.contains("\r\n"));
    }

    /** Writes text with the document's BOM and line ends, then reads back what the server holds. */
    static Document save(SFTPClient sftp, Document document, String text) throws IOException {
        String content = (document.bom() ? BOM : "") + (document.crlf() ? text.replace("\r\n", "\n").replace("\n", "\r\n") : text);
        try (RemoteFile file = sftp.open(document.path(), EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC));
             OutputStream out = file.new RemoteFileOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return read(sftp, document.path());
    }
}

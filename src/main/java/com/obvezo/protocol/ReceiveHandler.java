/*
 * Receives requests on one connection and answers each with a Response. messageReceived first gets
 * a decoded Request header, which opens a sink: a file in the download directory for createFile,
 * or an in-memory buffer for createClipboard. Content buffers are then written to that sink until
 * the header's content size is reached. Only at that point, or at once when the size is zero, does
 * the command's handler finish the work and write the reply. SharingManager's connection count
 * goes up in channelConnected and down in channelClosed.
 */
package com.obvezo.protocol;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

import transfer.Strings;
import utils.AndroidVersion;

public class ReceiveHandler extends SimpleChannelHandler {

    private static final String TAG = ReceiveHandler.class.toString();

    /**
     * The owning service, used for strings, the content resolver, directory checks and broadcasts.
     */
    private SharingManager service;

    /**
     * The file createFile content is written to. beginFile sets it, and handleFileMessage later
     * copies it into its final directory.
     */
    private File tempFile;

    /**
     * Channel of the open file stream. It is null when beginFile refused the name or could not
     * open it, and handleFileMessage turns that into an error reply.
     */
    private FileChannel fileChannel;

    /**
     * Sink for the current request's content: a FileOutputStream for files or a
     * ByteArrayOutputStream for clipboard text. handleClipboardMessage casts it back to the latter
     * to read the bytes.
     */
    private OutputStream outputStream;

    /**
     * Header of the request whose content is being received. Every content buffer is routed by its
     * command.
     */
    private Request request;

    /**
     * Content bytes counted so far for the current request. It is reset to zero once it equals the
     * content size.
     */
    private long bytesReceived;

    /**
     * Failure recorded by writeFileChunk and reported only once all content has arrived. beginFile
     * clears it for each new file.
     */
    private IOException writeError;

    /**
     * Copies file into copy through a FileProvider Uri and the content resolver, 1 KiB at a time,
     * then deletes the source. On success it gives back copy. If any step of the copy fails it
     * gives back null and leaves the source in place.
     */
    private File copyToMediaStore(File file, File copy) {
        Uri uri = FileProvider.getUriForFile(service, service.getApplicationContext().getPackageName() + ".provider", copy);
        // Both streams are closed, so the copy is complete, before the source is deleted
        try (OutputStream out = service.getContentResolver().openOutputStream(uri);
             InputStream in = new FileInputStream(file.getAbsoluteFile())) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        file.delete();

        return copy;
    }

    /**
     * Rejects any request whose compression or encryption type is not none. The thrown message
     * becomes the text of the error reply.
     */
    private void checkRequestOptions() throws Exception {
        if (!request.getCompressionType().equals("none")) {
            String message = String.format(service.getString(Strings.COMPRESSION_UNSUPPORTED), AndroidVersion.getVersionName(service));
            throw new Exception(message);
        }

        if (!request.getEncryptionType().equals("none")) {
            String message = String.format(service.getString(Strings.ENCRYPTION_UNSUPPORTED), AndroidVersion.getVersionName(service));
            throw new Exception(message);
        }
    }

    /**
     * Answers a command this handler does not know with an error response; nothing is stored.
     */
    private void handleUnknownRequest(MessageEvent messageEvent) {
        Channel channel = messageEvent.getFuture().getChannel();
        String message = String.format(service.getString(Strings.UNKNOWN_REQUEST), AndroidVersion.getVersionName(service));
        channel.write(new Response(message));
    }

    ReceiveHandler(SharingManager service) {
        this.service = service;
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // This balances the increment in channelConnected, so the last connection closing sends
        // RECEIVING_STOPPED.
        service.decrementReceivingCount();
        // A file still open here was cut short: it is closed and its partial copy deleted
        if (fileChannel != null && fileChannel.isOpen()) {
            try {
                fileChannel.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            tempFile.delete();
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        service.incrementReceivingCount();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Any pipeline error closes the connection. That leads to channelClosed, which removes a
        // partial file.
        e.getChannel().close();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent messageEvent) {
        // RequestDecoder delivers two kinds of message: a Request header, then, when its content
        // size is above zero, ChannelBuffers of at most 64 KiB each.
        Object message = messageEvent.getMessage();

        if (message instanceof Request) {
            // Each header replaces the previous request. The sink is opened before the size check
            // so the content that follows has somewhere to go.
            request = (Request) message;
            if (request.getCommand().equals("createFile")) {
                beginFile();
            } else if (request.getCommand().equals("createClipboard")) {
                beginClipboard();
            }

            // Content is still to come, so the reply waits for the last buffer.
            if (request.getContentSize() != 0) {
                return;
            }

            switch (request.getCommand()) {

                case "createDirectory":
                    handleDirectoryMessage(messageEvent);
                    return;

                case "createFile":
                    handleFileMessage(messageEvent);
                    return;

                case "createClipboard":
                    handleClipboardMessage(messageEvent);
                    return;
            }

            handleUnknownRequest(messageEvent);
            return;
        }

        if (message instanceof ChannelBuffer) {
            ChannelBuffer buffer = (ChannelBuffer) message;
            // Each buffer's capacity is counted toward the content size. For example, with a
            // content size of 100000 the buffers are 65536 and 34464 bytes, and the second one
            // makes the count equal.
            bytesReceived += buffer.capacity();

            if (request.getCommand().equals("createFile")) {
                writeFileChunk(buffer);
            } else if (request.getCommand().equals("createClipboard")) {
                writeClipboardChunk(buffer);
            }

            // The reply is sent only when the count equals the content size exactly.
            if (bytesReceived != request.getContentSize()) {
                return;
            }

            // The count is reset before the reply so the next request on this connection starts
            // from zero.
            bytesReceived = 0;

            switch (request.getCommand()) {

                case "createDirectory":
                    handleDirectoryMessage(messageEvent);
                    return;

                case "createFile":
                    handleFileMessage(messageEvent);
                    return;

                case "createClipboard":
                    handleClipboardMessage(messageEvent);
                    return;
            }

            handleUnknownRequest(messageEvent);
        }
    }

    /**
     * Finishes a received file. It closes the channel, checks the options, and copies the file
     * into the request's relative directory under the root, keeping its name and stamping the sent
     * modification time. Every failure becomes an error reply, including a refused name, a bad
     * path, an existing target or a failed copy.
     */
    private void handleFileMessage(MessageEvent messageEvent) {
        try {
            if (fileChannel == null) {
                // A null channel means beginFile refused or could not open the name, so the
                // filename itself is the error message.
                throw new IllegalArgumentException(request.getFilename());
            }
            // Closed before any check so the data is complete. Once the channel is closed,
            // channelClosed no longer deletes the file as cut short.
            fileChannel.close();
            // A chunk that could not be written leaves the file short
            if (writeError != null) {
                throw writeError;
            }

            checkRequestOptions();

            // ensureDirectory throws for a relative path that leaves the root, and that becomes
            // the reply too.
            String directory = service.ensureDirectory(request.getRelativePath());

            // Only the last name component is kept; a filename of a/b.txt, for example, lands as
            // b.txt in the target directory.
            String filename = tempFile.getName();
            File file = new File(directory, filename);

            // An existing file is never overwritten; the request fails instead.
            if (file.exists()) {
                String message = String.format(service.getString(Strings.FILE_EXISTS), request.getFilename(), service.getRootDirectory());
                throw new Exception(message);
            }

            if (copyToMediaStore(tempFile, file) == null) {
                String message = String.format(service.getString(Strings.FILE_MOVE_FAILED), request.getFilename(), service.getRootDirectory());
                throw new Exception(message);
            }

            // The header's seconds are converted back to epoch milliseconds.
            file.setLastModified(request.getTimestampMillis());

            // Make the file visible to the download manager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                DownloadManager downloadManager = (DownloadManager) service.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) {
                    downloadManager.addCompletedDownload(file.getName(), file.getName(), true, AndroidVersion.getMimeType(service, file), file.getPath(), file.length(), false);
                }
            }

            service.broadcastFileReceived(file.getName());
            // An empty Response signals success.
            messageEvent.getFuture().getChannel().write(new Response());

        } catch (Exception e) {
            messageEvent.getFuture().getChannel().write(new Response(e.getLocalizedMessage()));
        }
    }

    /**
     * Opens the target for a createFile header under the download directory, named by the
     * request's filename. The resolved path must stay inside that directory, so a filename such as
     * ../x is refused. The channel and write error are reset first so nothing carries over from
     * the previous file.
     */
    private void beginFile() {
        File directory = AndroidVersion.getDownloadDirectory(service);
        File target = new File(directory, request.getFilename());
        fileChannel = null;
        writeError = null;
        if (!SharingManager.isWithin(new File(directory, ""), target)) {
            // The content is dropped, and handleFileMessage answers with the refusal
            return;
        }
        tempFile = target;

        try {
            outputStream = new FileOutputStream(tempFile);
            fileChannel = ((FileOutputStream) outputStream).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one buffer to the file channel, or drops it when no channel is open. A failed write
     * is kept in writeError so the reply can report it after all content arrives.
     */
    private void writeFileChunk(ChannelBuffer buffer) {
        try {
            if (fileChannel != null)
                fileChannel.write(buffer.toByteBuffer());
        } catch (IOException e) {
            e.printStackTrace();
            writeError = e;
        }
    }

    /**
     * Creates the requested directory under the root and sets its modification time. A plain file
     * at that path is an error, while an existing directory is accepted.
     */
    private void handleDirectoryMessage(MessageEvent messageEvent) {
        try {
            checkRequestOptions();

            String path = service.ensureDirectory(request.getRelativePath());
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                String message = String.format(service.getString(Strings.DIRECTORY_EXISTS), request.getRelativePath());
                throw new Exception(message);
            }
            file.setLastModified(request.getTimestampMillis());
            // The broadcast carries the resolved full path, not the relative one.
            service.broadcastDirectoryReceived(path);
            messageEvent.getFuture().getChannel().write(new Response());

        } catch (Exception e) {
            messageEvent.getFuture().getChannel().write(new Response(e.getLocalizedMessage()));
        }
    }

    /**
     * Closes the clipboard buffer and checks the options and clipboard type. It then decodes the
     * collected bytes as UTF-8 and broadcasts the text.
     */
    private void handleClipboardMessage(MessageEvent messageEvent) {
        try {
            outputStream.close();
            checkRequestOptions();

            if (!request.getClipboardType().equals("text")) {
                String message = String.format(service.getString(Strings.CLIPBOARD_NOT_TEXT), AndroidVersion.getVersionName(service));
                throw new Exception(message);
            }

            // beginClipboard always runs for a createClipboard header, so outputStream is the
            // ByteArrayOutputStream this cast expects.
            byte[] clipboardBuffer = ((ByteArrayOutputStream) outputStream).toByteArray();
            String clipboardText = new String(clipboardBuffer, "UTF-8");

            service.broadcastClipboardReceived(clipboardText);
            messageEvent.getFuture().getChannel().write(new Response());

        } catch (Exception e) {
            messageEvent.getFuture().getChannel().write(new Response(e.getLocalizedMessage()));
        }
    }

    private void beginClipboard() {
        // A fresh buffer for each clipboard request keeps text from joining the previous one.
        outputStream = new ByteArrayOutputStream();
    }

    private void writeClipboardChunk(ChannelBuffer buffer) {
        try {
            outputStream.write(buffer.toByteBuffer().array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

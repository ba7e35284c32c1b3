/*
 * Downloads one listed file into the working folder. It rejects paths that resolve outside that
 * folder, creates missing parent folders and skips files whose local size already matches.
 * Otherwise it streams the response into a temporary file and then moves that file over the
 * target.
 */
package com.beldelia.updater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileDownloader {

    /**
     * A bare name has no parent and needs no folder, so it passes; a parent with no file name is a
     * filesystem root, so it is refused.
     */
    private boolean checkFolder(String filepath) {
        try {
            Path p = Paths.get(filepath);
            Path parent = p.getParent();

            if (parent == null) return true;
            if (parent.getFileName() == null) return false;

            File f = parent.toFile();
            // The result of mkdirs is not checked; any failure surfaces later when the file is
            // written.
            f.mkdirs();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isInsideWorkingFolder(String filepath) {
        try {
            Path base = Paths.get("").toAbsolutePath().normalize();
            // Normalizing removes ".." segments, so "../x" ends up outside base and is refused; an
            // empty path equals base and is refused too.
            Path target = base.resolve(filepath).normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean alreadyDownloaded(SRFile file) {

        //DONT'T SKIP BATCH, EXE, SH FILES
        if(file.name.endsWith("bat") || file.name.endsWith("exe") || file.name.endsWith("sh")) return false;

        //DONT SKIP PROJECT FILE
        if(file.name.endsWith(".jar") && !file.name.contains("libs")) return false;

        File p = new File(file.name);
        if(!p.exists()) return false;
        if(p.length()!=file.size) return false;
        return true;
    }

    public boolean download(String url, SRFile file) {
        // Appending the current time makes every request URL different.
        url = url+"?v="+System.currentTimeMillis();
        Debugger.print("Downloading:"+url);
        final String tempfile = file+"_temp";
        BufferedInputStream in = null;
        FileOutputStream fout = null;

        if(!isInsideWorkingFolder(file.name)) {
            return Debugger.error("Invalid file path:"+file.name);
        }

        //CREATE FOLDER IF NOT EXIST
        if(!checkFolder(file.name)) {
            return Debugger.error("Cannot create folder:"+file);
        }

        if(alreadyDownloaded(file)) return true;

        try{
            HttpURLConnection httpcon = (HttpURLConnection) new URL(url).openConnection();
            httpcon.addRequestProperty("User-Agent", "Mozilla/4.0");
            // Both timeouts are in milliseconds, here 50 seconds each.
            httpcon.setReadTimeout(50000);
            httpcon.setConnectTimeout(50000);
            in = new BufferedInputStream(httpcon.getInputStream());
            fout = new FileOutputStream(tempfile);
            byte data[] = new byte[1024];
            int count;
            long total = 0;
            while ((count = in.read(data, 0, data.length)) != -1) {
                fout.write(data, 0, count);
                total+=count;
            }
            // An empty response counts as a failure; the finally block still closes the streams.
            if(total<1) return Debugger.error("Cannot download file:" + file);

            File tempfile_f = new File(tempfile);

            if(!tempfile_f.isFile() || !tempfile_f.exists()) return false;

            // The streams are closed before the move so the temporary file is no longer held open;
            // closing again in finally does no harm.
            closeStreams(in,fout);
            Utils.sleep(100);

            File newfile_f = new File(file.name);

            // The replacement is done only after the whole body has arrived, so a failed transfer
            // leaves the existing file untouched.
            Files.move(tempfile_f.toPath(), newfile_f.toPath() , StandardCopyOption.REPLACE_EXISTING);

            if(newfile_f.exists() && file.name.endsWith(".sh")) setExecutable(newfile_f);

            return true;
        }
        catch(Exception e){
            Debugger.print(e.getMessage());
        }finally{
            closeStreams(in,fout);
        }
        return false;
    }

    private void setExecutable(File f) {
        try {
            Debugger.print("Set Executable:" + f.getName());
            f.setExecutable(true);
        } catch (Exception e) {
            Debugger.error(e.getMessage());
        }
    }

    private void closeStreams(BufferedInputStream in, FileOutputStream fout)  {
        if(in!=null) try { in.close(); } catch (Exception e) { e.printStackTrace(); }
        if(fout!=null) try { fout.close(); } catch (Exception e) { e.printStackTrace(); }
    }

}

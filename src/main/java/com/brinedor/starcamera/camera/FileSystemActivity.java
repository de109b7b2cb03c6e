/*
 * Lets the user browse folders and choose the directory where images are saved. It starts one
 * level above the current save directory and lists only subdirectories whose names contain no dot.
 * It keeps two parallel lists: the path strings shown by the adapter and the matching File objects
 * used to resolve a tapped position. Tapping goes down into a folder, while the back key or the
 * action-bar back goes up one level, and going above the storage area closes the activity. The
 * chosen folder is written back through ImageFileUtil, and new folders can be made in the current
 * directory.
 */
package com.brinedor.starcamera.camera;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neptune.camera.R;
import com.brinedor.starcamera.main.FullscreenActivity;
import com.calmedex.setting.BackPathActionBarView;
import com.calmedex.setting.CommonBottomView;
import com.calmedex.setting.FileAdapter;

import java.io.File;
import java.util.ArrayList;

import unnamed.ImageFileUtil;

public class FileSystemActivity extends FullscreenActivity implements AdapterView.OnItemClickListener,BackPathActionBarView.BackTopLayerListener, CommonBottomView.CreateFolderListener, FileAdapter.OnSelectedBtnItemCall {

    private BackPathActionBarView backPathBar;
    private CommonBottomView bottomView;

    private TextView pathText;
    private ListView fileList;
    private FileAdapter fileAdapter;

    /**
     * Paths shown by the adapter; entry i must match entry i of currentFiles, because
     * onItemSelected resolves a tapped position through currentFiles.
     */
    private ArrayList<String> pathNames = new ArrayList<>();
    private ArrayList<File> currentFiles;
    private TextView emptyText;
    private File currentDir;

    String logTag = "FileSystemActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-bar feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(this.getWindow().FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_file_system);
        initViews();
        initListeners();

    }

    private String currentPath;

    public void initViews() {

        this.backPathBar = ((BackPathActionBarView) findViewById(R.id.actionBarView));
        this.bottomView = ((CommonBottomView) findViewById(R.id.actionBottomView));
        this.pathText = (TextView) findViewById(R.id.txt_showfile);
        this.fileList = (ListView) findViewById(R.id.list_files);
        this.emptyText = (TextView)findViewById(R.id.null_tv);

        currentPath = ImageFileUtil.getSaveDir();
        // The trailing slash is stripped first so the getParentPath call inside loadFileList goes
        // up exactly one level: "/storage/emulated/0/DCIM/" becomes "/storage/emulated/0/DCIM"
        // here, and the list then shows the folders of "/storage/emulated/0".
        if(currentPath.endsWith("/")){
            currentPath = getParentPath(currentPath);
        }
        // Must run after the views are found, because loadFileList writes to pathText and the
        // action bar, and listFolders writes to emptyText.
        this.pathNames = loadFileList();
        this.fileAdapter = new FileAdapter(getApplicationContext(), R.layout.file_scanned_item, this.pathNames);

    }


    public void initListeners(){
        this.backPathBar.setBackTopLayerListener(this);
        this.bottomView.setOnClickCreateFolderListener(this);

        this.fileAdapter.setOnSelectedBtnItemCall(this);
        this.fileAdapter.setCurrentPathName(currentPath);
        this.fileList.setAdapter(this.fileAdapter);
        this.fileList.setOnItemClickListener(this);

        this.backPathBar.saveButtomIsShow(true);
    }

    private ArrayList<String> loadFileList() {
        // Lists the parent of currentPath, not currentPath itself, and records that parent as
        // currentDir and as the title.
        File mPath = new File(getParentPath(currentPath));

        String currentPathName = mPath.getName();
        setPathTitle(currentPathName);
        this.setCurrentDir(mPath);
        this.pathText.setText(getParentPath(currentPath));
        return listFolders(getParentPath(currentPath));
    }

    private ArrayList<String> listFolders(String currentPathTmp) {
        ArrayList<String> mFiles = new ArrayList();
        ArrayList<File> currentFiles = new ArrayList();
        File mFile = new File(currentPathTmp);
        // Returns null when the path is not a directory or listFiles gives null. Otherwise it
        // replaces currentFiles with the matching File objects and shows the empty label when no
        // folder qualifies.
        if (mFile.isDirectory()) {
            File[] files = mFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // A folder is skipped when its last path segment contains a dot, which also
                    // leaves out hidden folders such as ".thumbnails".
                    if ((files[i].isDirectory()) && (!getFileName(pathOf(files[i])).contains("."))) {
                        mFiles.add(pathOf(files[i]));
                        currentFiles.add(files[i]);
                    }

                }

                setFiles(currentFiles);
                this.emptyText.setVisibility(View.INVISIBLE);
                if(currentFiles.isEmpty()){
                    this.emptyText.setVisibility(View.VISIBLE);
                }

                return mFiles;
            }
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bIsKeyDown = false;
        // Back does not close the activity here: it goes up one level and returns false. The
        // activity ends only when listParentFolders calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bIsKeyDown = false;
            navigateUp();
        } else {
            bIsKeyDown = super.onKeyDown(keyCode, event);
        }
        return bIsKeyDown;
    }


    @Override
    public void onBackTopLayer() {
        this.emptyText.setVisibility(View.INVISIBLE);
        navigateUp();
    }


    public void navigateUp() {

        String childCurrentPath = pathOf(this.getCurrentDir());
        if (childCurrentPath == null)
            return;

        // A null result means listParentFolders either finished the activity or had nothing to
        // list, so the shown list stays as it was.
        this.pathNames = listParentFolders(childCurrentPath);
        if (this.pathNames != null) {
            showPaths(this.pathNames);
        }

    }

    public void showPaths(ArrayList<String> paths) {
        if (paths == null)
            return;

        pathText.setText(pathOf(this.getCurrentDir()));
        this.fileAdapter.updateItems(paths);
    }

    private ArrayList<String> listParentFolders(String currentPathTmp) {
        ArrayList<String> mFiles = null;
        ArrayList<String> pathNames = new ArrayList();
        ArrayList<File> currentFiles = new ArrayList();
        File mFile = new File(currentPathTmp);
        // Moves currentDir to the parent of the given path and lists its dot-free subfolders. The
        // activity finishes instead when there is no parent directory, when the parent's absolute
        // path contains neither "storage" nor this app's package name, or when it cannot be
        // listed. In those cases null is returned and currentDir is left unchanged.
        File tmpFile = mFile.getParentFile();

        if (tmpFile != null && tmpFile.isDirectory()) {
            mFile = tmpFile;
            this.emptyText.setVisibility(View.INVISIBLE);
            File[] files = mFile.listFiles();
            if((!mFile.getAbsolutePath().toString().contains("storage")) && (!mFile.getAbsolutePath().toString().contains(getPackageName())) ){
                finish();
            }else{
                if(files == null){
                    finish();
                }else{
                    this.setCurrentDir(mFile);

                    for (int i = 0; i < files.length; i++) {
                        if ((files[i].isDirectory()) && (!getFileName(pathOf(files[i])).contains("."))) {
                            pathNames.add(pathOf(files[i]));
                            currentFiles.add(files[i]);
                        }
                    }
                    String currentPathName = this.getCurrentDir().getName();
                    setPathTitle(currentPathName);
                    setFiles(currentFiles);
                    mFiles = pathNames;
                }
            }


        } else {
            finish();
        }
        return mFiles;
    }
    @Override
    public void onClose() {
        finish();
    }


    private String getFileName(String path) {
        String filePathTmp = path;



        // Returns the text after the last slash, so "/a/b/Camera" gives "Camera"; a path with no
        // slash comes back whole, since lastIndexOf gives -1 and the start index becomes 0.
        return filePathTmp.substring(path.lastIndexOf("/") + 1, filePathTmp.length());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onFolderSelected(String action) {
        // The tapped folder path becomes the new save directory; the browser itself does not
        // finish here.
        ImageFileUtil.setSaveDir(action);
    }

    @Override
    public boolean isNotOpenable(String file) {
        File fileTmp = new File(file);
        // True for plain files and for folders whose listing fails, for example through lack of
        // read access.
        return (!fileTmp.isDirectory()) || (fileTmp.listFiles() == null);
    }


    @Override
    public void onItemSelected(int position) {
        // position indexes currentFiles, which must stay in step with the adapter's pathNames.
        String currentPathName = getFiles().get(position).getName();
        File mFile = getFiles().get(position);
        if(mFile.isDirectory()){
            this.setCurrentDir(mFile);

            // listFolders replaces currentFiles with the new folder's children before the adapter
            // shows them, so later taps index the new list; a null result keeps the old list and
            // only shows a toast.
            this.pathNames = listFolders(pathOf(this.getCurrentDir()));
            if (this.pathNames == null) {
                Toast.makeText(this, R.string.current_folder_not_open, Toast.LENGTH_SHORT).show();
            } else {
                currentPathName = this.getCurrentDir().getName();
                setPathTitle(currentPathName);

                showPaths(this.pathNames);
            }
        }
    }

    public void setPathTitle(String name) {
        this.backPathBar.setTextViewText(name);
    }


    /**
     * Counts slashes to choose the result. With more than one, everything before the last slash is
     * kept, so "/storage/emulated/0" gives "/storage/emulated". With exactly one, as in
     * "/storage", the root "/" is returned.
     */
    public String getParentPath(String path) {

        int flagCount = 0;
        for(int i = 0; i< path.length(); i++){
            if(path.charAt(i) == '/'){
                flagCount++;
            }
        }

        if (flagCount > 1)
            return path.substring(0, path.lastIndexOf("/"));
        else
            return path.substring(path.lastIndexOf("/"),path.lastIndexOf("/")+1);
    }


    @Override
    public void onCreateFolder(String folderName) {
        String curFolder = pathOf(this.getCurrentDir());
        curFolder = curFolder + "/" + folderName;
        File mFolder = new File(curFolder.toString());
        if (mFolder != null) {
            if (mFolder.exists()) {
                Toast.makeText(this, R.string.folder_exists, Toast.LENGTH_LONG).show();
            } else {
                if (mFolder.mkdir()) {
                    // The new folder is added to both pathNames and currentFiles so their indexes
                    // still match; if it already exists or mkdir fails, only a toast is shown.
                    this.pathNames.add(curFolder);
                    this.getFiles().add(mFolder);
                    showPaths(this.pathNames);
                } else {
                    Toast.makeText(this, R.string.no_create_folder, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public String pathOf(File file) {
        return file.getAbsolutePath();
    }

    public void setFiles(ArrayList<File> files) {
        this.currentFiles = files;
    }


    public ArrayList<File> getFiles() {
        return currentFiles;
    }

    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
    }

    public File getCurrentDir() {
        return currentDir;
    }
}

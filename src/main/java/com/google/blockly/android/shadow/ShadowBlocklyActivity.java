/*
 * Runs a Blockly host with no interface or device connection, so ShadowBlocklyHelper can build and
 * export a program in the background. Each instance works in its own project directory, named by a
 * random id unless a subclass overrides getProjectId. The helper is created in onCreate, so
 * getResourceFile and removeResourceFile only work after that point.
 */
package com.google.blockly.android.shadow;

import android.os.Bundle;
import android.view.View;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.utils.BlockDefinitions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Host without UI or device. Dialogs and commands do nothing or return false, the face list is
 * empty and resource files live in the project directory, so blocks can be built and exported
 * through ShadowBlocklyHelper alone.
 */
public abstract class ShadowBlocklyActivity extends AbstractBlocklyActivity {

  protected ShadowBlocklyHelper shadowBlocklyHelper;

  /**
   * A new random id is made for each instance and is not saved in the Bundle. A recreated activity
   * therefore gets a new project directory.
   */
  private final String projectId = UUID.randomUUID().toString();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Put a placeholder content view.
    setContentView(new View(this));
    // Runs after super.onCreate because the helper's constructor immediately calls getController()
    // to add the starter block.
    shadowBlocklyHelper = new ShadowBlocklyHelper(this, getProjectId());
  }

  /**
   * Subclasses can override this to use a fixed directory. It is read once, in onCreate.
   */
  protected String getProjectId() {
    return projectId;
  }

  @Override
  protected void ShowCheckSaveDialog() {

  }

  @Override
  protected void ShowCheckPlayAndSaveDialog() {

  }

  @Override
  protected void ShowCheckPlayDialog() {

  }

  @Override
  protected void onStopCode() {

  }

  @Override
  public boolean checkConnect() {
    return false;
  }

  @Override
  public void showConnectionDialog(boolean isSkip) {

  }

  @Override
  protected String getToolboxContentsXmlPath() {
    return null;
  }

  @Override
  protected List<String> getBlockDefinitionsJsonPaths() {
    // Block definitions are still loaded so the BlockFactory can build blocks from templates. The
    // toolbox, generators and code callback return null.
    return BlockDefinitions.getJsonPaths(getResources());
  }

  @Override
  protected List<String> getGeneratorsJsPaths() {
    return null;
  }

  @Override
  protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
    return null;
  }

  @Override
  protected void linkbtndo() {

  }

  @Override
  protected void savebtndo() {

  }

  @Override
  public void reloadFaceList(DataListener listener) {

  }

  @Override
  public void removeDataListener() {

  }

  @Override
  public List<String> getFaceList() {
    return new ArrayList<>();
  }

  @Override
  protected void updateLevelAll() {

  }

  @Override
  protected void sendDescriptionLevelCommand(String cmd) {

  }

  @Override
  protected void sendStopCommand() {

  }

  @Override
  protected void highlightAllBlock(boolean isSum) {

  }

  @Override
  public void transferFile(String filePath, String fileName, String fileTitle,
      TransferCallback callback) {

  }

  /**
   * A no-op here, so when OptionManager copies dance files, the host is not told about them.
   */
  @Override
  public void updateFile(String filePath, String fileName, String fileTitle, String projectId) {

  }

  @Override
  public void sendStopPlayingAudioCommand(String filePath, String fileName, String from) {

  }

  @Override
  public void sendStartPlayingAudioCommand(String filePath, String fileName, String simpleName,
      boolean repeat) {

  }

  @Override
  protected void gotoNextLevel() {

  }

  @Override
  public File getResourceFile(String fileName) {
    // Files resolve inside the helper's project directory. Calling this before onCreate throws a
    // NullPointerException because the helper does not exist yet.
    return new File(shadowBlocklyHelper.getProjectDir(), fileName);
  }

  @Override
  public void removeResourceFile(String fileName) {
    // The result of delete is ignored, so a missing file is silently skipped.
    getResourceFile(fileName).delete();
  }

  @Override
  protected void startCodingPlayer() {

  }

  @Override
  protected void sendQuitCommand() {

  }
}

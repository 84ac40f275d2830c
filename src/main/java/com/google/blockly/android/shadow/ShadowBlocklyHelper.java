/*
 * Builds a linear program in the host's workspace and packages it. The constructor adds a starter
 * root block, each appendBlock call attaches a block after the previous one, and exportProject
 * writes the workspace as XML into the project directory and zips that directory.
 */
package com.google.blockly.android.shadow;

import com.archiver.zip.core.ZipUtils;
import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockTemplate;
import com.google.blockly.model.Connection;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlockLoadingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class ShadowBlocklyHelper {

  // Starter block of Nuwa.
  private static final String BLOCK_NUWA_START = "start_start";

  private final String projectId;

  private final AbstractBlocklyActivity host;

  /**
   * The block that the next appendBlock attaches after. It stays null if creating the starter
   * block failed.
   */
  private Block lastBlock;

  public ShadowBlocklyHelper(AbstractBlocklyActivity blocklyActivity, String projectId) {
    this.host = blocklyActivity;
    this.projectId = projectId;
    setupWorkspace();
  }

  public File getProjectDir() {
    return new File(host.getFilesDir(), projectId);
  }

  private void setupWorkspace() {
    Workspace workspace = host.getController().getWorkspace();
    try {
      Block starter = host.getController().getBlockFactory()
          .obtainBlockFrom(new BlockTemplate()
              .ofType(BLOCK_NUWA_START)
              .withId(UUID.randomUUID().toString()));
      workspace.addRootBlock(starter, true);
      // The first root block is taken as the starting tail of the chain.
      lastBlock = workspace.getRootBlocks().get(0);
    } catch (BlockLoadingException ignored) {
      ignored.printStackTrace();
    }
  }

  /**
   * Synchronized so that two concurrent appends cannot both attach to the same lastBlock.
   */
  public synchronized void appendBlock(Block targetBlock) {
    if (targetBlock != null) {
      appendBlock(targetBlock, lastBlock);
      // Even if the appended block has blocks chained after it, the static append walks to the end
      // of the sequence, so the next append still lands after them.
      lastBlock = targetBlock;
    }
  }

  public static void appendBlock(Block targetBlock, Block base) {
    if (targetBlock.getPreviousBlock() != null) {
      throw new IllegalArgumentException("The append block MUST be the first block in the chain.");
    }
    // Walks from base to the end of its chain. For example, with start→A→B and base A, the new
    // block is attached after B.
    Block lastBlock = base.getLastBlockInSequence();
    Connection outputConnection = targetBlock.getPreviousConnection();
    Connection targetInputConnection = lastBlock.getNextConnection();
    outputConnection.connect(targetInputConnection);
  }

  /**
   * Writes script.xml, then passes every file in the project directory to ZipUtils.zipFiles with
   * cache/program_pack/program.zip. A failed XML write is only logged; any exception from
   * ZipUtils.zipFiles returns null.
   */
  public File exportProject() {
    File projectDir = getProjectDir();
    projectDir.mkdirs();
    File exportFile = new File(projectDir, "script.xml");

    try (OutputStream os = new FileOutputStream(exportFile)) {
      host.getController().getWorkspace().serializeToXml(os);
    } catch (IOException ignored) {
      ignored.printStackTrace();
    }

    File tmpDir = new File(host.getCacheDir(), "program_pack");
    tmpDir.mkdirs();
    File zipFile = new File(tmpDir, "program.zip");
    // Any old archive is removed first so each export writes a fresh file.
    zipFile.delete();
    try {
      ZipUtils.zipFiles(Arrays.asList(getProjectDir().listFiles()), zipFile);
    } catch (Exception ignored) {
      ignored.printStackTrace();
      zipFile = null;
    }

    return zipFile;
  }
}

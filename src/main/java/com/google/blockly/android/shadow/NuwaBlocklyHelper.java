/*
 * Builds single Blockly blocks from XML templates stored as raw resources. Each method reads its
 * template, replaces every "[id]" with a random UUID so each block gets a new id, and replaces
 * "[input1]" with its formatted argument. It then parses the result with BlockXmlParser against
 * the given factory. A BlockLoadingException is swallowed and the method returns null. The repeat
 * and parallel builders also attach a given block chain inside the new container.
 */
package com.google.blockly.android.shadow;

import android.content.res.Resources;
import android.net.Uri;

import com.google.blockly.android.R;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.Connection;
import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.BlockXmlParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public final class NuwaBlocklyHelper {

  private static final String PLACEHOLDER_ID = "[id]";

  private static final String PLACEHOLDER_INPUT_1 = "[input1]";

  private NuwaBlocklyHelper() {
  }

  /**
   * Adds "\n" after every line, including the last one. If an IOException occurs, it returns
   * whatever was read before the failure, which may be an empty string.
   */
  private static String getStringFromRaw(Resources resources, int raw) {
    StringBuilder sb = new StringBuilder();
    try (InputStream is = resources.openRawResource(raw);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return sb.toString();
  }

  public static Block createDriveWardBlock(Resources resources, BlockFactory factory,
      int length, int speed, int function) {
    try {
      // String.replace replaces every match. For example, length 100, speed 5 and function 1
      // become "100,5,1".
      String result = getStringFromRaw(resources, R.raw.nuwa_block_drive_ward_v1)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, String.format("%d,%d,%d", length, speed, function));
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createDriveTurnBlock(Resources resources, BlockFactory factory,
      int degree, int speed, int function) {
    try {
      // Same pattern as the ward block, with degree in the first slot, for example "90,5,1".
      String result = getStringFromRaw(resources, R.raw.nuwa_block_drive_turn_v1)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, String.format("%d,%d,%d", degree, speed, function));
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createLightAllBlock(Resources resources, BlockFactory factory,
      int color) {
    color = color & 0xFFFFFF;
    try {
      // %06X pads to six hex digits; the mask above drops the alpha byte. 0xFF0000 gives
      // "#FF0000", and 0xFFFF0000 also gives "#FF0000".
      String result = getStringFromRaw(resources, R.raw.nuwa_block_light_all)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, String.format("#%06X", color));
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createMotionDefaultBlock(Resources resources, BlockFactory factory,
      String gesture) {
    try {
      // The gesture string is inserted exactly as given.
      String result = getStringFromRaw(resources, R.raw.nuwa_block_motion_default)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, gesture);
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createSoundRecordBlock(Resources resources, BlockFactory factory,
      String sound) {
    try {
      String result = getStringFromRaw(resources, R.raw.nuwa_block_sound_record)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, sound);
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createImageFaceBlock(Resources resources, BlockFactory factory,
      String face) {
    try {
      String result = getStringFromRaw(resources, R.raw.nuwa_block_image_face)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, face);
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createStopBlock(Resources resources, BlockFactory factory) {
    try {
      // This template has no input slot, so only the id is replaced.
      String result = getStringFromRaw(resources, R.raw.nuwa_block_stop)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString());
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  /**
   * Packs the "wait for" argument into a single comma-joined string that fills the template's
   * input slot.
   */
  public static class WaitFor {

    private final String action;
    private final String value;

    public WaitFor(String action, String value) {
      this.action = action;
      this.value = value;
    }

    /**
     * The value becomes the motion followed by a Gson object holding iconUri and hint. For
     * example, action "a" and motion "m" give "a,m,{"iconUri":...,"hint":...}". A null sticker
     * throws a NullPointerException.
     */
    public WaitFor(String action, String motion, Uri sticker, String text) {
      this.action = action;
      Gson gson = new Gson();
      JsonObject json = new JsonObject();
      json.addProperty("iconUri", sticker.toString());
      json.addProperty("hint", text);
      this.value = String.format("%s,%s", motion, gson.toJson(json));
    }

    @Override
    public String toString() {
      return String.format("%s,%s", action, value);
    }
  }

  public static Block createControlRepeatTimesBlock(Resources resources,
      BlockFactory factory, int times, Block firstRepeatBlock) {
    try {
      String result = getStringFromRaw(resources, R.raw.nuwa_block_control_repeat_times)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, String.valueOf(times));
      Block block = BlockXmlParser.parseBlock(result, factory);
      // Joins the "input2" statement connection to firstRepeatBlock's previous connection. That
      // block and any blocks chained after it then sit inside the loop.
      if (firstRepeatBlock != null) {
        Connection outputConnection = block.getInputByName("input2").getConnection();
        Connection targetInputConnection = firstRepeatBlock.getPreviousConnection();
        outputConnection.connect(targetInputConnection);
      }
      return block;
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createControlWaitForBlock(Resources resources, BlockFactory factory,
      WaitFor waitFor) {
    try {
      String result = getStringFromRaw(resources, R.raw.nuwa_block_control_wait_for)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, waitFor.toString());
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createControlParallelBlock(Resources resources, BlockFactory factory,
      Block firstAction) {
    try {
      String result = getStringFromRaw(resources, R.raw.nuwa_block_control_parallel)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString());
      Block block = BlockXmlParser.parseBlock(result, factory);
      if (firstAction != null) {
        // Same as the repeat builder, but the given chain goes into the "do1" input.
        Connection outputConnection = block.getInputByName("do1").getConnection();
        Connection targetInputConnection = firstAction.getPreviousConnection();
        outputConnection.connect(targetInputConnection);
      }
      return block;
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }

  public static Block createSoundRecordRandomMotionBlock(Resources resources,
      BlockFactory factory, String sound) {
    try {
      String result = getStringFromRaw(resources, R.raw.nuwa_block_sound_record_random_motion)
          .replace(PLACEHOLDER_ID, UUID.randomUUID().toString())
          .replace(PLACEHOLDER_INPUT_1, sound);
      return BlockXmlParser.parseBlock(result, factory);
    } catch (BlockLoadingException ignored) {

    }
    return null;
  }
}

/*
 * Gson-serialized snapshot of an MCProgram's metadata, with each field mapped to a snake_case JSON
 * key. The constructor copies the program's values and turns its textual version, blockly type and
 * project type into ints.
 */
package com.braririo.android.microcoding_air.utils;

import com.google.gson.annotations.SerializedName;
import com.braririo.android.microcoding_air.data.model.MCProgram;

@SuppressWarnings("unused")
public final class ProgramSummary {

  @SerializedName("title")
  private String title;

  @SerializedName("icon_id")
  private int iconId;

  @SerializedName("file_uri")
  private String fileUri;

  @SerializedName("mdy_date")
  private long modifiedDate;

  @SerializedName("create_date")
  private long createDate;

  @SerializedName("version")
  private int version;

  @SerializedName("blockly_type")
  private int blocklyType;

  @SerializedName("project_id")
  private String projectId;

  @SerializedName("project_type")
  private int projectType;

  @SerializedName("author")
  private String author;

  public ProgramSummary(MCProgram program) {
    this.title = program.getName();
    this.fileUri = program.getFilePath();
    this.iconId = program.getIconIndex();
    // modifiedDate is filled from getCreateDate, so it always equals createDate.
    this.modifiedDate = program.getCreateDate();
    this.author = program.getAuthorName();
    this.createDate = program.getCreateDate();
    this.version = parseIntOrDefault(program.getVersion(), -1);
    this.blocklyType = parseIntOrDefault(program.getBacklyType(), -1);
    this.projectId = program.getProjectId();
    this.projectType = parseIntOrDefault(program.getProjectType(), -1);
  }


  /**
   * "3" gives 3 while "v3" gives the default; Integer.parseInt throws NumberFormatException for
   * null too, so null also maps to the default.
   */
  private static int parseIntOrDefault(String version, int defaultVersion) {
    try {
      return Integer.parseInt(version);
    } catch (NumberFormatException e) {
      return defaultVersion;
    }
  }
}

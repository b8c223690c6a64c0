/*
 * Holds one scoring model's settings and audit data as a plain bean that Jackson turns into JSON
 * and back. Each field is reached only through its getter and setter, apart from the schema
 * version, which is written straight from its annotated field. The class-level property order puts
 * ten named properties first, and Jackson places any other detected properties after them.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({ "version", "id", "label", "model", "type", "resultIndex",
		"multiOrgNodeIds", "createUser", "createTimestamp",
		"lastUpdateNumber" })
public class ModelScore {

    // This field has no getter or setter, so the annotation alone puts it in the JSON as
    // "version", always with the value 1.
    @JsonProperty("version")
    private int restSchemaVersion = 1; // the version of this schema when
                                                // rendered

	public enum ModelType {
		/**
		 * isSasModel treats the first three constants as SAS models and Python as not.
		 */
		SAS_macro, SAS_files, SAS_MainFrame, Python
	}


	private Long id;

	private String label;

	private String model;

    private Long scoreId;

	// Both node lists start empty rather than null, but their setters replace the list reference
	// as given, so null can still be stored.
	private List<Integer> multiOrgNodeIds = new ArrayList<Integer>();
	private List<MultiOrgNode> multiOrgNodes = new ArrayList<MultiOrgNode>();

	// This is null until setScoreRules runs, and each entry is a raw HashMap with no typed keys or
	// values.
	private List<HashMap> scoreRules;

	private Short lockVersion;
	private String createUser;
	private Date createTimestamp;
	private Date lastUpdateTimestamp;
	private String lastUpdateUser;

	private Date lastDeployedTimestamp;

	private ModelType type;

	private Integer resultIndex;

	public ModelScore() {
	}

	/**
	 * Set the id
	 *
	 * @param id
	 *            The id
	 */
	public void setId(long id) {
		this.id = id;
	}

	// Unboxing the Long field means a null id throws NullPointerException here, so setId must run
	// before this getter is used.
	public long getId() {
		return id;
	}

	/**
	 * Get the name (label)
	 *
	 * @return The name
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the name (label)
	 *
	 * @param label
	 *            The name
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Get the model
	 *
	 * @return The model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * Set the model path
	 *
	 */
	public void setModel(String modelPackage) {
		model = modelPackage;
	}

	/**
	 * Get the score id
	 *
	 * @return The score id
	 */
    public Long getScoreId() {
		return scoreId;
	}

	/**
	 * Set the score id
	 *
	 */
    public void setScoreId(Long scoreId) {
		this.scoreId = scoreId;
	}

	/**
	 * @return The ids of the multi-org nodes
	 */
	public List<Integer> getMultiOrgNodeIds() {
		return multiOrgNodeIds;
	}

	/**
	 * Set the ids of the multi-org nodes
	 *
	 * @param ids
	 *            The multi-org node ids
	 */
	public void setMultiOrgNodeIds(List<Integer> ids) {
		this.multiOrgNodeIds = ids;
	}

	public List<MultiOrgNode> getMultiOrgNodes() {
		return multiOrgNodes;
	}

	public void setMultiOrgNodes(List<MultiOrgNode> multiOrgNodes) {
		this.multiOrgNodes = multiOrgNodes;
	}

	public List<HashMap> getScoreRules() {
		return scoreRules;
	}

	public void setScoreRules(List<HashMap> scoreRules) {
		this.scoreRules = scoreRules;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public Date getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	// The lock version is written to JSON as "lastUpdateNumber", which is the last of the ordered
	// properties.
	@JsonProperty("lastUpdateNumber")
	public Short getLockVersion() {
		return lockVersion;
	}

	public void setLockVersion(Short lockVersion) {
		this.lockVersion = lockVersion;
	}

	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public void setLastUpdateUser(String user) {
		lastUpdateUser = user;
	}

	public Date getLastDeployedTimestamp() {
		return lastDeployedTimestamp;
	}

	public void setLastDeployedTimestamp(Date lastDeployedTimestamp) {
		this.lastDeployedTimestamp = lastDeployedTimestamp;
	}

  public void setType(ModelType type) {
    this.type = type;
  }

  public ModelType getType() {
    return type;
  }

  // A null type matches none of the three SAS constants, so it gives false, just as Python does.
  public boolean isSasModel() {
	  if (type == ModelType.SAS_files)
	    return true;
	  if (type == ModelType.SAS_macro)
		    return true;
	  if (type == ModelType.SAS_MainFrame)
		    return true;
	  return false;
  }

  public Integer getResultIndex() {
	  return resultIndex;
  }

  public void setResultIndex(Integer resultIndex) {
	  this.resultIndex = resultIndex;
  }



}

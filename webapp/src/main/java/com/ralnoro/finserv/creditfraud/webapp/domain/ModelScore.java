package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The domain object class Model, a persisted entity.
 *
 */
@JsonAutoDetect
@JsonPropertyOrder({"version","id","label","model","type","resultIndex"
    ,"multiOrgNodeIds","createUser","createTimestamp","lastUpdateNumber"})
public class ModelScore
{
	// Number of result slots. model_score_id values 1 to MAX_SCORE_RESULTS map to slots 0 to
	// MAX_SCORE_RESULTS-1.
	public static final Integer MAX_SCORE_RESULTS = 4;

	// A REST schema version written as "version". It is unrelated to the lock version, which is
	// written as "lastUpdateNumber".
	@JsonProperty ("version")
	private int restSchemaVersion =1;

	/**
	 * The unique id of the score.
	 */
	private Long id;

	/** the label */
	private String label;
	
	/** the name of the model (macro name containing the model) */
	private String model;

    /**
     * enumeration of model types
     */
    public static enum ModelType
    {
      SAS_macro, SAS_files, SAS_MainFrame, Python;
    };

	/**
	 * List of multi-org node Ids.
	 */
	private List<Integer> multiOrgNodeIds = new ArrayList<Integer>();
	private List<MultiOrgNode> multiOrgNodes = new ArrayList<MultiOrgNode>();
	
	/**
	 * All the parameters for the scoring service.
	 */
	private List<HashMap> scoreRules;
	
	/** lock version */
	private Short lockVersion;

	private String createUser;
	
	private java.util.Date createTimestamp;
	
	private java.util.Date lastUpdateTimestamp;
	
	private String lastUpdateUser;

	/**
	 * The date/time of the last successful deployment of this model
	 */
	private Date lastDeployedTimestamp;
	
	/**
	 * Model type
	 */
	private ModelType type;
	
	/**
	 * Result field indexes of this model.
	 */
	private int[] resultFieldIndex;
	/**
	 * The model score mappings (model_score_id to score_field_id) of this model.
	 */
	private List<Map<String,Integer>> _modelScores;
	
	/**
	 * up to MAX_SCORE_RESULTS fields, nulls, if none.
	 */
	private Integer[] resultFieldIds;

	/**
	 * @return the id
	 */
	public long getId()
	{
		return id == null ? 0L : id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * @param name the name to set
	 */
	public void setLabel(String name)
	{
		this.label = name;
	}

	/**
	 * @return the model (macro name containing the model)
	 */
	public String getModel()
	{
		return model;
	}

	/**
	 * @param modelPackage the modelPackage to set (the macro name containing the model)
	 */
	public void setModel(String modelPackage)
	{
		this.model = modelPackage;
	}

	/**
	 * A score is 'in use' if there are result fields for it.
     *
     * @return
     */
	public boolean isInUse()
	{
		int answer = 0;
		// Calling this builds and caches the result field ids if they are not cached yet. The
		// score counts as in use when any of the four slots holds an id.
		Integer[] fieldIds = getResultFieldIds();
		if (fieldIds == null) return false;
		for(int ii=0; ii<MAX_SCORE_RESULTS; ii++)
		{
			if (fieldIds[ii] != null) answer++;
		}
		
		return (answer > 0);
	}

    /**
     * Set resultFieldId
     *
     * @param ii
     * @param fieldId
     */
	public void setResultFieldId(int ii, Integer fieldId)
	{
		// Writes into the cached array only. The value lasts until setModelScores clears the
		// cache, and it is not copied back into the model scores. ii is zero-based (0 to 3),
		// unlike model_score_id.
		Integer[] fieldIds = getResultFieldIds();
		fieldIds[ii] = fieldId;
	}

	/**
	 * Gets the result field id at the given position.
	 *
     * @param ii
     * @return
     */
	public Integer getResultFieldId(int ii )
	{
		Integer[] fieldIds = getResultFieldIds();
		return fieldIds[ii];
	}
	
	/**
	 * Gets the result field ids, built from the model scores and cached.
	 *
     * @return
     */
	public Integer[] getResultFieldIds( )
	{
		// The cache is dropped only by setModelScores. Changing the model score list in place
		// leaves this array stale.
		if (resultFieldIds != null) return resultFieldIds;
		
		List<Map<String,Integer>> modelScores = getModelScores();
		resultFieldIds = new Integer[MAX_SCORE_RESULTS];
		Arrays.fill(resultFieldIds,null);
		if (modelScores != null)
		{
			for (Map<String,Integer> m: modelScores)
			{
				Integer index = m.get("model_score_id");
				Integer fieldId = m.get("score_field_id");

				// model_score_id is one-based: id 1 fills slot 0 and id 4 fills slot 3. A missing
				// id, or one outside 1 to 4, throws here. A later entry with the same id
				// overwrites an earlier one.
				resultFieldIds[index.intValue() - 1] = fieldId;
			}
		}
		
		return resultFieldIds;
	}

    /**
     * return list of model scores
     *
     * @return
     */
	public List<Map<String,Integer>> getModelScores() {
		// Returns the stored list itself. Edits made through it do not refresh the cached result
		// field ids.
		return _modelScores;
	}

    /**
     * @param modelScores
     */
	public void setModelScores(List<Map<String,Integer>> modelScores) {
		_modelScores = modelScores;
		
		// clear the cached result field Ids
		resultFieldIds = null;
	}

	/**
	 * @return the multiOrgNodeIds
	 */
	public List<Integer> getMultiOrgNodeIds()
	{
		return multiOrgNodeIds;
	}
	/**
	 * @param ids the multiOrgNodeIds to set
	 */
	public void setMultiOrgNodeIds(List<Integer> ids)
	{
		this.multiOrgNodeIds = ids;
	}
	
	/**
	 * @return the multiOrgNodes
     */
	public List<MultiOrgNode> getMultiOrgNodes()
	{
		return multiOrgNodes;
	}
	
	/**
	 * @param multiOrgNodes the multiOrgNodes to set
	 */
	public void setMultiOrgNodes(List<MultiOrgNode> multiOrgNodes)
	{
		this.multiOrgNodes = multiOrgNodes;
	}

	/**
	 * Gets the scoreRules
     *
     * @return
     */
	public List<HashMap> getScoreRules()
	{
		return scoreRules;
	}
	/**
	 * @param scoreRules the scoreRules to set
	 */
	public void setScoreRules(List<HashMap> scoreRules)
	{
		this.scoreRules = scoreRules;
	}
	public java.util.Date getCreateTimestamp()
	{
		return createTimestamp;
	}
	public void setCreateTimestamp(java.util.Date createTimestamp)
	{
		this.createTimestamp = createTimestamp;
	}
	public java.util.Date getLastUpdateTimestamp()
	{
		return lastUpdateTimestamp;
	}
	public void setLastUpdateTimestamp(java.util.Date lastUpdateTimestamp)
	{
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}
	public String getCreateUser()
	{
		return createUser;
	}
	public void setCreateUser(String createUser)
	{
		this.createUser = createUser;
	}

	/**
	 * @return the lock version
	 */
	@JsonProperty("lastUpdateNumber")
	public Short getLockVersion()
	{
		// Appears in JSON as "lastUpdateNumber", the last entry in the declared property order.
		return lockVersion;
	}
	public void setLockVersion(Short value)
	{
		this.lockVersion = value;
	}
	public String getLastUpdateUser()
	{
		return lastUpdateUser;
	}
	public void setLastUpdateUser(String user)
	{
		this.lastUpdateUser = user;
	}

	/**
	 * @return Returns the lastDeployedTimestamp.
	 */
	public Date getLastDeployedTimestamp()
	{
		return lastDeployedTimestamp;
	}
	/**
	 * @param lastDeployedTimestamp The lastDeployedTimestamp to set.
	 */
	public void setLastDeployedTimestamp(Date lastDeployedTimestamp)
	{
		this.lastDeployedTimestamp = lastDeployedTimestamp;
	}
	public void setType(ModelType type)
	{
		this.type = type;
	}
	public ModelType getType()
	{	
		return type;
	}

	// Python, and a null type, give false.
	public boolean isSasModel()
	{
		if (type == ModelType.SAS_files) return true;
		if (type == ModelType.SAS_macro) return true;
		if (type == ModelType.SAS_MainFrame) return true;
		
		return false;
	}
	
	public int[] getResultIndex()
	{
		// Independent of resultFieldIds. Nothing here keeps the two in step.
		return resultFieldIndex;
	}
	
	/**
	 * @param resultIndex
	 */
	public void setResultIndex(int[] resultIndex)
	{

		this.resultFieldIndex = resultIndex;
	}
}

package com.ralnoro.finance.fraud.txserver.index;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * FieldValuesTreeNode is the intermediate representation of a facet for a field
 * which has a name, some value and some count. This object also contains child
 * nodes to indicate which values are below it: for example the NA facet node
 * has child facet nodes of US, CA, MX, etc.
 */
@JsonAutoDetect
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FieldValuesTreeNode
{
	/**
	 * Only getters are written to JSON. count appears as "match" and percent as "pct". parent has
	 * no getter, so serialization never walks from a child back up to its parent.
	 */
	private String name;

	/** The children */
	private List<FieldValuesTreeNode> children;

	/** The size. */
	private int size;

	/** The bin. */
	private String bin;

	/** The parent. */
	private FieldValuesTreeNode parent;

	/** Number of documents found, serialized as "match". */
	private Integer count;

	/** Total number of documents/transactions. */
	private Integer total;

	/** Percentage of transactions/documents, serialized as "pct". */
	private Double percent;

	/** Size of the sub-population used to compute the score. A null value
	 * means no score is available.
	 */
	private Number subSize;
	
	/**
	 * Instantiates a new field node.
	 *
	 * @param name
	 *            the name
	 * @param parent
	 *            the parent
	 */
	public FieldValuesTreeNode(String name, FieldValuesTreeNode parent)
	{
		this.name = name;
		if(children == null){
			children = new ArrayList<FieldValuesTreeNode>();
		}
		setParent(parent);
	}

	/**
	 * Adds the child.
	 *
	 * @param transactionFieldNode
	 *            the node
	 */
	private void addChild(FieldValuesTreeNode transactionFieldNode)
	{
		children.add(transactionFieldNode);
	}

	/**
	 * Sets the parent.
	 *
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(FieldValuesTreeNode parent)
	{
		// A null parent leaves the node as a root. Each call appends this node to the parent's
		// children, so calling it again adds a second entry.
		if(parent != null){
			parent.addChild(this);
			this.parent = parent;
		}
	}

	/**
	 * The JSON representation.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		boolean parentValue = parent != null;
		ObjectMapper mapper = new ObjectMapper();
		// Empty child lists are left out, so leaf nodes carry no children key. Null fields are
		// already dropped by the class annotation.
		mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
		mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		StringWriter writer = new StringWriter();
		try
		{
			mapper.writeValue(writer, this);
		}
		catch (IOException e)
		{
			// On a write failure the stack trace is printed and whatever was written so far is
			// returned.
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the size.
	 *
	 * @param size
	 *            the new size
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the children.
	 *
	 * @return the children
	 */
	public List<FieldValuesTreeNode> getChildren()
	{
		return children;
	}

	/**
	 * @return the count
	 */
	@JsonProperty("match")
	public Integer getCount()
	{
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(Integer count)
	{
		this.count = count;
	}

	/**
	 * @return the total
	 */
	public Integer getTotal()
	{
		return total;
	}

	/**
	 * @param total
	 *            the total to set
	 */
	public void setTotal(Integer total)
	{
		this.total = total;
	}

	/**
	 * @return the percent
	 */
	@JsonIgnore
	public Double getPercent()
	{
		return percent;
	}

	/**
	 * Computes the percent of the size relative to the given total.
	 *
	 * @param total
	 *            the total the size is compared against
	 */
	public void setPercent(int total)
	{
		// A total of zero or less leaves the previous percent, possibly null, in place. Example:
		// size 1 of total 3 gives 33.333..., which rounds up to 33.34.
		if(total > 0){
			double val = (double) getSize() / total * 100;
			percent = new Double(new BigDecimal(val).setScale(2, RoundingMode.CEILING).doubleValue());
		}
	}
	
	/**
	 * @return the percent
	 */
	@JsonProperty("pct")
	public Double getPct()
	{
		return percent;
	}	
	
	/**
	 * @return the score
	 */
	@JsonProperty("score")
	public Number getScore()
	{
		Double ret = null;
		// There is no score without both a size and a subSize.
		if(size == 0 || subSize == null){
			return ret;
		} else {
			int subSizeInt = subSize.intValue();
			int nonSubSizeInt = size - subSizeInt;
			// A subSize larger than size gives no score. Equal sizes score exactly 1.
			if (nonSubSizeInt < 0)
			{
				return ret;
			}
			else if (nonSubSizeInt == 0)
			{
				return (double)1;
			}
			else if (subSizeInt == 0)
			{
				return (double)0;
			}
			else
			{
				// subSize is truncated to an int, then divided by itself plus log10 of the
				// remainder, and the result is rounded up to three places. Example: subSize 1 and
				// size 1000 give 1 / (1 + log10 999) ≈ 0.25003, scored as 0.251.
				return new Double(new BigDecimal(subSizeInt / (subSizeInt + Math.log10(nonSubSizeInt )))
						.setScale(3, RoundingMode.CEILING).doubleValue());
			}
		}
	}

	/**
	 * @return the scoreLevel
	 */
	@JsonProperty("scoreLevel")
	public Number getScoreLevel()
	{
		Number scoreLevel = null;
		Number score = getScore();
		if (score != null) {
			RootFieldValuesTreeNode root = getRoot();
			if (root != null)
			{
				// Score levels are defined on the root, so a node with no root has none.
				scoreLevel = root.getScoreLevel(score.doubleValue());
			}
		}
		return scoreLevel;
	}

	/**
	 * Climbs the values tree up to the root to find root node
	 * @return RootFieldValuesTreeNode the root of the facets tree
	 */
	private RootFieldValuesTreeNode getRoot()
	{
		// The climb starts at the parent, so a node with no parent returns null. The topmost
		// ancestor must be a RootFieldValuesTreeNode or the cast fails.
		FieldValuesTreeNode myParent = this.parent;
		while ((myParent != null) && (myParent.parent != null))
		{
			myParent = myParent.parent;
		}
		return (RootFieldValuesTreeNode) myParent;
	}

	public void setSubSize(Number subSizeValue)
	{
		subSize = subSizeValue;
	}
	
	/**
	 * The method is protected but still serialized through the annotation.
	 */
	@JsonProperty("subSize")
	protected Number getSubSize(){
		return subSize;
	}

	public static void main(String[] args) throws JsonGenerationException, JsonMappingException, IOException
	{
		RootFieldValuesTreeNode r = new RootFieldValuesTreeNode();
		FieldValuesTreeNode node0 = new FieldValuesTreeNode("ucm_pos", r);
		FieldValuesTreeNode node1 = new FieldValuesTreeNode("90", node0);
		node1.setSubSize(1);
		node1.setSize(1000);
		node1.setPercent(1000);
		System.out.println("pct:" + node1.getPct());
		System.out.println(node1.getRoot().getName());
		new FieldValuesTreeNode("90-1", node1);
		new FieldValuesTreeNode("01", node0);
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
		mapper.writeValue(System.out, r);
	}

}

package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

/**
 * Where a find matched: the node, the part of it searched, and the match's start and end within
 * that part's text.
 */
public final class ModelNodeHit
{
	/**
	 * Which of the four texts the start and end refer to.
	 */
	public enum Part
	{
		REQUEST_HEADER, REQUEST_BODY, RESPONSE_HEADER, RESPONSE_BODY
	}

	private final ModelNode node;
	private final Part part;
	/**
	 * Offsets within the text of part, not within the whole transaction.
	 */
	private final int start;
	private final int end;

	public ModelNodeHit(ModelNode node, Part part, int start, int end)
	{
		this.node = node;
		this.part = part;
		this.start = start;
		this.end = end;
	}

	public ModelNode getNode()
	{
		return node;
	}

	public Part getPart()
	{
		return part;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	/**
	 * False for both response parts.
	 */
	public boolean isRequest()
	{
		return part == Part.REQUEST_HEADER || part == Part.REQUEST_BODY;
	}
}

package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.model.Transaction;

import java.util.List;

import javax.swing.JTextArea;

/**
 * Base for viewers that compare the messages of a transaction with those of its diff partner. On
 * its own it shows the messages as text, the form the line diff compares.
 */
public abstract class ProtobufDiffViewerBase extends ProtobufBaseViewer {
	@Override
	public String getTitle() {
		return "Protocol Buffers Diff";
	}

	/**
	 * An empty list gives an empty string.
	 */
	protected String formatMessages(List<Message> messages) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < messages.size(); i++) {
			if (i > 0)
				sb.append("\n");
			// Messages are joined with one extra newline between them.
			sb.append(TextFormat.printer().printToString(messages.get(i)));
		}
		return sb.toString();
	}

	@Override
	protected TimeComparison buildView(ProtobufDecodeResult result, Transaction transaction) {
		JTextArea area = new JTextArea(formatMessages(result.getMessages()));
		// Read-only text.
		area.setEditable(false);
		return new TimeComparison(area);
	}
}

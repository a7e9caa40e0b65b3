// Stand-in for the host application's class com.torrinex.itol.PropertyGridView (the host is not in this repo).
package com.torrinex.itol;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Shows the property grid, or the sub-page pushed last (a title above the pushed node) in its
 * place until it is popped. Call on the FX thread.
 */
public class PropertyGridView extends BorderPane {

	public static final Insets DEFAULT_PADDING = new Insets(8);

	private static final Logger log = Logger.getLogger("PropertyGridView");

	private final Deque<Node> pages = new ArrayDeque<>();
	private Node propertyGrid;

	public void setPropertyGrid(Node propertyGrid) {
		this.propertyGrid = propertyGrid;
		if (pages.isEmpty()) {
			setCenter(propertyGrid);
		}
	}

	public void pushPropertyGrid(Node node, String title, Insets padding) {
		Label lbTitle = new Label(title);
		lbTitle.setStyle("-fx-font-weight: bold");
		VBox page = new VBox(8, lbTitle, node);
		VBox.setVgrow(node, Priority.ALWAYS);
		page.setPadding(padding);
		pages.push(page);
		setCenter(page);
	}

	public void popPropertyGrid() {
		if (pages.isEmpty()) {
			log.warning("popPropertyGrid without a pushed page");
			return;
		}
		pages.pop();
		setCenter(pages.isEmpty() ? propertyGrid : pages.peek());
	}
}

/*
 * Converts a node to JSON by hand, writing id, name, position and both colours, and puts the rich
 * HTML in name when the node has no plain text. Children are handed back to the Gson context,
 * which serialises the list and so recurses down the subtree.
 */
package com.zalvavik.android.mindmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MindNodeSerializer implements JsonSerializer<MindMapNode> {
  @Override
  public JsonElement serialize(MindMapNode src, Type typeOfSrc, JsonSerializationContext context) {
    JsonObject obj = new JsonObject();
    obj.addProperty("id", src.getId());
    obj.addProperty("name", src.getText() != null ? src.getText() : src.getRichText());
    obj.addProperty("position",src.getPosition());
    obj.addProperty("color",src.getColor());
    obj.addProperty("backgroundColor",src.getBackgroundColor());
    obj.add("children", context.serialize(src.getChildren()));
    return obj;
  }
}

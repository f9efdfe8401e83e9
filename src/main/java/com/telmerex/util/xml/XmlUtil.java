package com.telmerex.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public final class XmlUtil {

   private XmlUtil() {
   }

   /**
    * @return a copy of the node list as it is now; later changes to the live list do not show in it
    */
   public static List<Node> asList(final NodeList nodeList) {
      final List<Node> nodes = new ArrayList<>(nodeList.getLength());
      for (int i = 0; i < nodeList.getLength(); i++) {
         nodes.add(nodeList.item(i));
      }
      return nodes;
   }
}

/*
 * Renders a small drawing script into an encoded image. draw2D hands the script text to parser,
 * which turns it into Statement records, each a command name with string arguments. The first one
 * or two statements may fix the canvas size. Every statement is then replayed in order on one
 * Graphics2D, so transform and stroke commands affect all later ones. Colors are decoded by
 * getColor, and the ARGB canvas is encoded with the ImageIO writer for the requested format; the
 * result is null when parsing or encoding fails.
 */
package com.raldabex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class Graphics {

   /**
    * One parsed command: the name keeps its original case (draw2D compares it case-insensitively),
    * and the arguments are in source order with any surrounding quotes removed.
    */
   static class Statement {
      String function;
      String[] params;

      Statement (String function, String[] params) {
         this.function = function;
         this.params = params;
      }
   }

   /**
    * The format must name a format that ImageIO can write; otherwise next() throws and the outer
    * catch returns null. A null script from parser also gives null.
    */
   public static byte[] draw2D (int width, int height, String code, String format) {
      try {
         Statement[] slist = parser(code);
         if (slist != null) {
            int imageWidth;
            int imageHeight;
            try {
               // size is not a drawing command and the loop below skips it, but a leading scale
               // also runs in the loop. For example, "scale(0.5,0.5) size(301,200)" gives a canvas
               // of ceil(150.5)=151 by 100, and the drawing is shrunk to match.
               if (slist[0].function.equalsIgnoreCase("size")) {
                  imageWidth = Integer.parseInt(slist[0].params[0]);
                  imageHeight = Integer.parseInt(slist[0].params[1]);
               }
               else if (slist[0].function.equalsIgnoreCase("scale") && slist[1].function.equalsIgnoreCase("size")) {
                  imageWidth = (int) Math.ceil(Double.parseDouble(slist[0].params[0])*Integer.parseInt(slist[1].params[0]));
                  imageHeight = (int) Math.ceil(Double.parseDouble(slist[0].params[1])*Integer.parseInt(slist[1].params[1]));
               }
               else {
                  imageWidth = width;
                  imageHeight = height;
               }
            }
            catch (Exception e) {
               imageWidth = width;
               imageHeight = height;
            }
            // ARGB means pixels that nothing paints stay fully transparent.
            BufferedImage resized = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = resized.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Width 3 applies until a stroke command replaces it.
            gr.setStroke(new BasicStroke(3));
            for (int i=0; i<slist.length; i++) {
               // Each statement has its own try, so a short or unparsable argument list skips only
               // that statement and later statements still run. Unknown command names match no
               // branch and are ignored.
               try {
                  String function = slist[i].function;
                  String[] params = slist[i].params;
                  // Arguments are x, y, w, h, start angle, angular extent, closure, outline color
                  // and fill color. The closure is pie, chord or, for anything else, open. The
                  // fill is painted after the outline, so it covers the inner half of the stroke.
                  if (function.equalsIgnoreCase("arc")) {
                     int itype;
                     if (params[6].equalsIgnoreCase("pie")) itype = Arc2D.PIE;
                     else if (params[6].equalsIgnoreCase("chord")) itype = Arc2D.CHORD;
                     else itype = Arc2D.OPEN;
                     Arc2D.Float shape = new Arc2D.Float(Float.parseFloat(params[0]), Float.parseFloat(params[1]),
                                                         Float.parseFloat(params[2]), Float.parseFloat(params[3]),
                                                         Float.parseFloat(params[4]), Float.parseFloat(params[5]), itype);
                     gr.setColor(getColor(params[7]));
                     gr.draw(shape);
                     gr.setColor(getColor(params[8]));
                     gr.fill(shape);
                  }
                  else if (function.equalsIgnoreCase("ellipse")) {
                     Ellipse2D.Float shape = new Ellipse2D.Float(Float.parseFloat(params[0]), Float.parseFloat(params[1]),
                                                                 Float.parseFloat(params[2]), Float.parseFloat(params[3]));
                     gr.setColor(getColor(params[4]));
                     gr.draw(shape);
                     gr.setColor(getColor(params[5]));
                     gr.fill(shape);
                  }
                  else if (function.equalsIgnoreCase("fill")) {
                     // Exactly one argument sets the clear color; any other count clears to
                     // transparent. The rectangle is in user space, so an earlier scale, rotate or
                     // translate changes which pixels are cleared.
                     if (params.length != 1) gr.setBackground(getColor("transparent"));
                     else gr.setBackground(getColor(params[0]));
                     gr.clearRect(0, 0, imageWidth, imageHeight);
                  }
                  else if (function.equalsIgnoreCase("image")) {
                     // The arguments are path, x and y. If the path is not found in the www area
                     // and it contains "/img/" after its first character, the lookup is retried
                     // from "/img/" onward: "site/img/a.png" is retried as "/img/a.png". If the
                     // data is still null, the stream constructor throws and the statement is
                     // skipped.
                     RaldabexFile file = new RaldabexFile("www", params[0]);
                     byte[] data = file.getBytes();
                     if (data == null) {
                        int p = params[0].indexOf("/img/");
                        if (p > 0) {
                           file = new RaldabexFile("www", params[0].substring(p));
                           data = file.getBytes();
                        }
                     }
                     BufferedImage img = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
                     gr.drawImage(img, null, Integer.parseInt(params[1]), Integer.parseInt(params[2]));
                  }
                  else if (function.equalsIgnoreCase("string")) {
                     // The arguments are text, x, y, font name, style word, point size and color.
                     // An unrecognised style word means plain, and x,y is the left end of the text
                     // baseline.
                     int istyle;
                     if (params[4].equalsIgnoreCase("bold")) istyle = Font.BOLD;
                     else if (params[4].equalsIgnoreCase("italic")) istyle = Font.ITALIC;
                     else if (params[4].equalsIgnoreCase("bolditalic")) istyle = Font.BOLD + Font.ITALIC;
                     else istyle = Font.PLAIN;
                     gr.setFont(new Font(params[3], istyle, Integer.parseInt(params[5])));
                     gr.setPaint(getColor(params[6]));
                     gr.drawString(params[0], Integer.parseInt(params[1]), Integer.parseInt(params[2]));
                  }
                  else if (function.equalsIgnoreCase("rectangle")) {
                     // Same layout as ellipse, but with integer coordinates, so "1.5" makes
                     // parseInt throw and skips the statement.
                     Rectangle shape = new Rectangle(Integer.parseInt(params[0]), Integer.parseInt(params[1]),
                                                     Integer.parseInt(params[2]), Integer.parseInt(params[3]));
                     gr.setColor(getColor(params[4]));
                     gr.draw(shape);
                     gr.setColor(getColor(params[5]));
                     gr.fill(shape);
                  }
                  else if (function.equalsIgnoreCase("line")) {
                     // The arguments are coordinate pairs followed by one color, giving
                     // (length-1)/2 points. A stray unpaired value is dropped: 6 arguments give 2
                     // points and ignore the fifth.
                     int x[] = new int[(params.length-1)/2];
                     int y[] = new int[(params.length-1)/2];
                     for (int k=0; k<x.length; k++) {
                        x[k] = Integer.parseInt(params[2*k]);
                        y[k] = Integer.parseInt(params[2*k+1]);
                     }
                     gr.setColor(getColor(params[params.length-1]));
                     gr.drawPolyline(x,y,x.length);
                  }
                  else if (function.equalsIgnoreCase("spline")) {
                     // Same argument layout as line. Commons Math SplineInterpolator needs at
                     // least three points with strictly increasing x; otherwise it throws and the
                     // statement is skipped.
                     double x[] = new double[(params.length-1)/2];
                     double y[] = new double[(params.length-1)/2];
                     for (int k=0; k<x.length; k++) {
                        x[k] = Double.parseDouble(params[2*k]);
                        y[k] = Double.parseDouble(params[2*k+1]);
                     }
                     SplineInterpolator si = new SplineInterpolator();
                     PolynomialSplineFunction spline = si.interpolate(x, y);
                     Path2D.Double p = new Path2D.Double();
                     p.moveTo(x[0], y[0]);
                     // The curve is sampled at whole-unit x steps and joined with straight
                     // segments. With knots at x=0, 4 and 10, the path starts at (0,y0) and adds
                     // vertices at x=1 through 9, so the last knot itself is never added.
                     for (double k=x[0]+1; k<x[x.length-1]; k++) p.lineTo(k,spline.value(k));
                     gr.setColor(getColor(params[params.length-1]));
                     gr.draw(p);
                  }
                  else if (function.equalsIgnoreCase("rotate")) {
                     // Rotation is about the current origin, with the angle given in degrees. Like
                     // scale and translate, it composes with the existing transform and stays in
                     // force for every later statement.
                     gr.rotate(Math.toRadians(Double.parseDouble(params[0])));
                  }
                  else if (function.equalsIgnoreCase("scale")) {
                     gr.scale(Double.parseDouble(params[0]), Double.parseDouble(params[1]));
                  }
                  else if (function.equalsIgnoreCase("translate")) {
                     gr.translate(Double.parseDouble(params[0]), Double.parseDouble(params[1]));
                  }
                  else if (function.equalsIgnoreCase("stroke")) {
                     // Setting a new stroke replaces only the width; the default cap and join
                     // settings come back with it.
                     gr.setStroke(new BasicStroke(Float.parseFloat(params[0])));
                  }
               }
               catch (Exception e) {
               }
            }
            // Some writers do not support explicit compression and throw here. That is swallowed,
            // and the default parameters are used instead.
            ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
            ImageWriteParam writerparam = writer.getDefaultWriteParam();
            try {
               writerparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
               writerparam.setCompressionQuality(1.0f);
            }
            catch (Exception e) {
            }
            ByteArrayOutputStream imgout = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
            writer.setOutput(ios);
            IIOImage image = new IIOImage(resized, null, null);
            writer.write(null, image, writerparam);
            // Closing the stream flushes its cached bytes into imgout before they are copied out.
            ios.close();
            return imgout.toByteArray();
         }
         else return null;
      }
      catch (Exception e) {
         return null;
      }
   }

   /**
    * "r,g,b" takes channels from 0 to 255. "r,g,b,a" takes alpha as a percentage, so "255,0,0,50"
    * is red at alpha 0.5. Out-of-range values make the Color constructor throw, which skips the
    * calling statement. Any other string is looked up as a public static Color field, and an
    * unknown name returns null.
    */
   private static Color getColor (String spec) {
      String[] sa = spec.split(",");
      if (sa.length == 3) return new Color(Float.parseFloat(sa[0])/255f, Float.parseFloat(sa[1])/255f, Float.parseFloat(sa[2])/255f);
      else if (sa.length == 4) return new Color(Float.parseFloat(sa[0])/255f, Float.parseFloat(sa[1])/255f, Float.parseFloat(sa[2])/255f, Float.parseFloat(sa[3])/100f);
      else if ("transparent".equalsIgnoreCase(spec)) return new Color(0f, 0f, 0f, 0f);
      else {
         try {
            // Field names match case-sensitively: "red" and "RED" are found, but "Red" gives null.
            Field field = Color.class.getField(spec);
            return (Color) field.get(null);
         }
         catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * A character-level state machine. Statements are name(arg, ...), separated by spaces or
    * semicolons. An argument is either unquoted, with no spaces, quotes, parentheses or
    * backslashes, or single- or double-quoted, where a backslash makes the next character literal.
    * For example, "fill(white); string('a b', 10, 20, Serif, bold, 12, black)" yields two
    * statements. Any illegal character returns null.
    */
   private static Statement[] parser (String code) {
      Vector<Statement> slist = new Vector<Statement>();
      String function = null;
      Vector<String> params = new Vector<String>();
      // One buffer holds the statement name and then each argument, and it is replaced after each
      // use so values do not run together.
      StringBuffer token = new StringBuffer();
      int state = 0;
      boolean escape = false;
      try {
         for (int i=0; i<code.length(); i++) {
            char c = code.charAt(i);
            switch (state) {

               case 0: // idle
                  switch (c) {
                     case ' ':
                     case ';':
                        break;
                     case '(':
                     case ')':
                     case ',':
                     case '\'':
                     case '"':
                     case '\\':
                        // illegal character
                        return null;
                     default:
                        token.append(c);
                        state = 1;
                  }
                  break;

               case 1: // reading function name
                  switch (c) {
                     case ' ':
                        if (token.length() > 0) {
                           function = token.toString();
                           token = new StringBuffer();
                           state = 2;
                        }
                        else return null;
                        break;
                     case '(':
                        if (token.length() > 0) {
                           function = token.toString();
                           token = new StringBuffer();
                           state = 3;
                        }
                        else return null;
                        break;
                     case ')':
                     case ',':
                     case '\'':
                     case '"':
                     case '\\':
                        // illegal character
                        return null;
                     default:
                        token.append(c);
                  }
                  break;

               case 2: // skipping spaces between function name and params
                  switch (c) {
                     case ' ':
                        break;
                     case '(':
                        state = 3;
                        break;
                     default:
                        return null;
                  }
                  break;

               case 3: // reading params
                  switch (c) {
                     case ' ':
                        break;
                     case '"':
                        state = 6; // token in DQ
                        break;
                     case '\'':
                        state = 5; // token in SQ
                        break;
                     case ')':
                        // "name()" produces a statement with no arguments, so "fill()" clears to
                        // transparent. A comma directly after "(" or another comma is illegal, so
                        // an empty argument can only be written as quotes, like ''.
                        slist.add(new Statement(function, params.toArray(new String [params.size()])));
                        params = new Vector<String>();
                        state = 0;
                        break;
                     case '(':
                     case ',':
                     case '\\':
                        // illegal character
                        return null;
                     default:
                        state = 4; // token not quoted
                        token.append(c);
                        break;
                  }
                  break;

               case 4: // reading param token
                  switch (c) {
                     case ' ':
                        // A space ends an unquoted argument, and state 7 then allows only spaces,
                        // ',' or ')'. That makes an unquoted "a b" a parse failure.
                        params.add(token.toString());
                        token = new StringBuffer();
                        state = 7;
                        break;
                     case ',':
                        params.add(token.toString());
                        token = new StringBuffer();
                        state = 3;
                        break;
                     case ')':
                        params.add(token.toString());
                        token = new StringBuffer();
                        slist.add(new Statement(function, params.toArray(new String [params.size()])));
                        params = new Vector<String>();
                        state = 0;
                        break;
                     case '(':
                     case '"':
                     case '\'':
                     case '\\':
                        // illegal character
                        return null;
                     default:
                        token.append(c);
                        break;
                  }
                  break;

               case 5: // reading params token in SQ
                  // The escape flag is set only inside quotes. 'it\'s' yields it's, and '\\'
                  // yields a single backslash.
                  if (escape) {
                     escape = false;
                     token.append(c);
                     break;
                  }
                  switch (c) {
                     case '\'':
                        params.add(token.toString());
                        token = new StringBuffer();
                        state = 7;
                        break;
                     case '\\':
                        escape = true;
                        break;
                     default:
                        token.append(c);
                        break;
                  }
                  break;

               case 6: // reading params token in DQ
                  if (escape) {
                     escape = false;
                     token.append(c);
                     break;
                  }
                  switch (c) {
                     case '"':
                        params.add(token.toString());
                        token = new StringBuffer();
                        state = 7;
                        break;
                     case '\\':
                        escape = true;
                        break;
                     default:
                        token.append(c);
                        break;
                  }
                  break;

               case 7: // skipping spaces between token and , or )
                  switch (c) {
                     case ',':
                        state = 3;
                        break;
                     case ')':
                        slist.add(new Statement(function, params.toArray(new String [params.size()])));
                        params = new Vector<String>();
                        state = 0;
                        break;
                     case ' ':
                        break;
                     default:
                        return null;
                  }
            }
         }
         // Input must end between statements. An unclosed "line(1,2" or an unterminated quote
         // gives null, while empty or blank input gives an empty array.
         if (state == 0) return slist.toArray(new Statement[slist.size()]);
         else return null;
      }
      catch (Exception e) {
         // Any runtime failure, such as a null script, is reported the same way as a syntax error.
         return null;
      }
   }

}

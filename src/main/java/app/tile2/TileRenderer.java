/*
 * Reads a vector tile protobuf from a stream and pushes each feature's tags and coordinates to a
 * TileDecoder target. renderTile parses the tile, then turns every layer through mapLayer,
 * mapFeature and mapGeometry into geometry objects that carry tag maps. For settlements in the
 * place layer it picks a display name and, when that name lacks Cyrillic, rewrites Latin words
 * with country outlines, a pronunciation table asset and letter tables from NameUtils. Each
 * feature is then loaded into the shared tileBuilder through appendCoordinates and appendPolygon
 * and handed to target.processGeometry. The scale, target and tileBuilder fields carry state
 * between these methods and are overwritten for every tile and feature.
 */
package app.tile2;

import app.tile.TileDecoder;

import L.i_2;

import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.wdtinc.mapbox_vector_tile.VectorTile;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Feature;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.GeomType;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Layer;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;
import com.wdtinc.mapbox_vector_tile.encoding.GeomCmd;
import com.wdtinc.mapbox_vector_tile.encoding.GeomCmdHdr;

import h.j;
import h.k_2;
import h.l_2;
import h.n_2;
import h.o_2;
import h.r_2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.Character.UnicodeScript;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.Util;

import pw.gleb.hybrid.AssetSource;
import pw.gleb.hybrid.MapCamera;
import pw.gleb.hybrid.NameUtils;
import pw.gleb.hybrid.TileFetcher;
import pw.gleb.hybrid.ViewUtils;

import y.b_2;
import y.g_2;

/**
 * renderTile casts this to NameUtils for every feature, so the concrete instance must be a
 * NameUtils; its owner and transliterator fields are read and cached into during name rewriting.
 */
public abstract class TileRenderer {
  /**
   * Divisor that appendCoordinates applies to every coordinate; renderTile sets it to 4096 /
   * g_2.e, so for example a g_2.e of 512 gives 8 and tile unit 4096 becomes 512.
   */
  public float scale;
  /**
   * Receives each finished feature through processGeometry; replaced at the start of every
   * renderTile call.
   */
  public TileDecoder target;
  /**
   * Passed to every geometry built in mapGeometry and to ringClassifier.g; created once in the
   * constructor.
   */
  public final i_2 geometryFactory;
  /**
   * A single builder reused for every feature: renderTile resets and refills it per feature before
   * handing it to target, so its contents last only until the next feature starts.
   */
  public final b_2 tileBuilder;

  /**
   * Builds the geometryFactory on a precision model set to r_2.c, and the tileBuilder with h set
   * to 5; both live as long as the renderer and serve every later renderTile call, which also
   * overwrites scale and target, so one instance renders one tile at a time.
   */
  public TileRenderer() {
    final r_2 precisionModel = new r_2();
    precisionModel.a = r_2.c;
    final i_2 factory = new i_2();
    factory.a = precisionModel;
    geometryFactory = factory;
    tileBuilder = new b_2();
    tileBuilder.h = 5;
  }

  /**
   * Parses the whole tile into memory first, then walks layers in first-seen name order and
   * features in source order, calling target.processGeometry once for each feature that ends up
   * with tags and a supported geometry type.
   */
  public final void renderTile(final g_2 tile, final TileDecoder target,
    final ByteArrayInputStream decompressed) throws IOException {
    this.target = target;
    // Must be set before any coordinate is appended, since appendCoordinates reads this field
    // rather than a parameter.
    this.scale = 4096.0F / g_2.e;

    // Passed down to mapGeometry, which hands it the parsed rings of each polygon feature to group
    // into polygons.
    final Z.b_2 ringClassifier = d.a_2.a;
    final Parser<VectorTile.Tile> parser = VectorTile.Tile.parser();
    final VectorTile.Tile vectorTile;
    try {
      vectorTile = parser.parseFrom(decompressed);
    } catch (final InvalidProtocolBufferException ex) {
      // unwrapIOException gives back the underlying stream IOException when reading failed and
      // otherwise the protobuf exception itself, so callers only have to handle IOException.
      throw ex.unwrapIOException();
    }
    final List<e.a_2> layers = new ArrayList<>(vectorTile.getLayersCount());
    // Collect all layers.
    for (final Layer sourceLayer : vectorTile.getLayersList()) {
      // mapLayer may drop individual features but every layer is kept, even when it ends up empty.
      layers.add(mapLayer(sourceLayer, ringClassifier));
    }

    // Keyed by layer name: when two layers share a name, put keeps the first one's position but
    // stores the later layer, so the earlier layer's features are never rendered.
    final Map<String, e.a_2> layerMap = new LinkedHashMap<>(layers.size());
    for (final e.a_2 layer : layers) {
      layerMap.put(layer.a, layer);
    }

    for (final e.a_2 layer : layerMap.values()) {
      for (final h.f_2 geom : (List<h.f_2>) layer.b) {
        final LinkedHashMap<String, Object> tags = geom.c;
        // This cast runs for every feature, not only for places, so a subclass that is not a
        // NameUtils fails here with ClassCastException.
        final NameUtils owner = (NameUtils) this;
        String name = null;
        // Only place features with one of these five class values get a computed name; for all
        // others name stays null and the original name tags are copied through unchanged below.
        if ("place".equals(layer.a)) {
          final Object cls = tags.get("class");
          if ("city".equals(cls) || "town".equals(cls) ||
            "village".equals(cls) || "hamlet".equals(cls) ||
            "isolated_dwelling".equals(cls)) {
            // First non-blank value among the Russian-language keys; such a name that has
            // Cyrillic, or that has no Latin letters, is used as is and skips all rewriting.
            name = NameUtils.getFirstName(tags, NameUtils.RUSSIAN_KEYS);
            if (name == null ||
              (!NameUtils.containsScript(name, UnicodeScript.CYRILLIC) &&
                NameUtils.containsScript(name, UnicodeScript.LATIN))) {
              // Fallback candidates: the default name, the English name, and a Turkish name read
              // from name:tr or, failing that, name_tr.
              final String name2 = NameUtils.trimToNull(tags.get("name"));
              String name3 = NameUtils.getFirstName(tags, NameUtils.ENGLISH_KEYS);
              String name4 = NameUtils.trimToNull(tags.get("name:tr"));
              if (name4 == null) {
                name4 = NameUtils.trimToNull(tags.get("name_tr"));
              }
              // Prefer the default name.
              if (name2 != null) {
                // The default name replaces the Russian candidate even when that one was non-null,
                // since reaching here means it had Latin but no Cyrillic.
                name = name2;
              }
              // Rewriting runs unless the chosen name has Cyrillic and no Latin letters; a
              // Latin-only default name continues, while a purely Cyrillic default name is kept
              // unchanged.
              if (name == null || NameUtils.containsScript(name, UnicodeScript.LATIN) ||
                !NameUtils.containsScript(name, UnicodeScript.CYRILLIC)) {
                // Degrees are multiplied by 100 to be compared with the short values in
                // TileFetcher.outlines, so the outlines work in hundredths of a degree; 180
                // degrees becomes 18000, inside short range.
                final double shiftFactor = 100.0D;
                // Resolve by geometry.
                short country = 0;
                // geom.m() supplies one point in tile units; if it is null the country stays 0 and
                // only the name-based tests below decide the rules.
                final h.a_2 point = geom.m();
                if (point != null) {
                  // tileCount is 2 to the power tile.c; with tile.c = 1, tile.a = 1 and point.a =
                  // 0 the longitude is (0 + 1) / 2 * 360 - 180 = 0. Dividing by 4096 turns the
                  // tile-unit coordinate into a fraction of the tile before the tile index is
                  // added.
                  final double tileCount = 1 << tile.c;
                  final double lon = (point.a / 4096.0 + tile.a) / tileCount * 360.0 - 180.0;
                  // The same fraction scheme on the y axis gives a value between 0 and 1 across
                  // the world, which MapCamera.tileYToLatitude turns into degrees.
                  final double lat = MapCamera.tileYToLatitude((point.b / 4096.0 + tile.b) / tileCount);
                  final double lon2 = lon * shiftFactor;
                  final double lat2 = lat * shiftFactor;

                  // Outlines.
                  final short[][] outlines = TileFetcher.outlines;
                  // Each outline row is laid out as country, min longitude, min latitude, max
                  // longitude, max latitude, then longitude and latitude pairs from index 5; the
                  // first 49 rows are tried in order.
                  for (int k = 0; k < 49; k++) {
                    final short[] outline = outlines[k];
                    // The four bounding-box tests reject most rows cheaply before the full polygon
                    // test.
                    if (lon2 < outline[1]) {
                      continue;
                    }
                    if (lat2 < outline[2]) {
                      continue;
                    }
                    // Min/max bbox.
                    if (lon2 > outline[3]) {
                      continue;
                    }
                    if (lat2 > outline[4]) {
                      continue;
                    }
                    // This algorithm detects if a point is inside a polygon,
                    // arbitrary shape, giving only the polygon coordinates.
                    int prev = outline.length - 2;
                    boolean in = false;
                    for (int p = 5; p < outline.length; p += 2) {
                      // Even-odd ray casting: an edge flips in when it straddles the point's
                      // latitude and its crossing longitude lies east of the point. The straddle
                      // test also keeps the divisor from being zero.
                      if (((outline[p + 1] > lat2) != (outline[prev + 1] > lat2)) &&
                        (lon2 < (lat2 - outline[p + 1]) * (outline[prev] - outline[p])
                          / (outline[prev + 1] - outline[p + 1]) + outline[p])) {
                        in = !in;
                      }
                      prev = p;
                    }
                    if (in) {
                      // The first containing row wins, so overlapping outlines are resolved by row
                      // order.
                      country = outline[0];
                      break;
                    }
                  }
                }
                // Turkish rules: by country, for a name only known in Turkish, or for Turkish letters.
                boolean turkish = (country == 1) || (name == null && name4 != null && name3 == null);
                if (!turkish && name != null) {
                  // Otherwise any of the six letters listed in the string, anywhere in the name,
                  // switches to Turkish rules.
                  for (int p = 0; p < name.length(); p++) {
                    if ("\u011e\u011f\u0130\u0131\u015e\u015f".indexOf(name.charAt(p)) >= 0) {
                      turkish = true;
                      break;
                    }
                  }
                }
                // English pronunciation rules by country.
                boolean english = (country == 2);
                // name4 becomes the text to convert: the Turkish name is kept only when Turkish
                // rules apply, it exists and the current name has no Latin letters; otherwise it
                // is replaced by name, which may be null.
                if (!turkish || name4 == null ||
                  (name != null && NameUtils.containsScript(name, UnicodeScript.LATIN))) {
                  name4 = name;
                }
                // A name4 in Latin or Cyrillic is used directly. Otherwise an English name wins
                // and switches to English instead of Turkish rules; failing that, the first
                // Latin-keyed name, and finally name4 itself even when null or in another script.
                if (name4 != null && (NameUtils.containsScript(name4, UnicodeScript.LATIN) ||
                  NameUtils.containsScript(name4, UnicodeScript.CYRILLIC))) {
                  name3 = name4;
                } else if (name3 != null) {
                  english = true;
                  turkish = false;
                } else {
                  name3 = NameUtils.getFirstName(tags, NameUtils.LATIN_KEYS);
                  if (name3 == null) {
                    name3 = name4;
                  }
                }
                name = name3;
                if (name != null) {
                  // Names in neither Latin nor Cyrillic are first turned into Latin, but only on
                  // API level 29 (Q) or later; on older devices such names, lacking Latin letters,
                  // pass through unchanged.
                  if (!(NameUtils.containsScript(name, UnicodeScript.LATIN) ||
                    NameUtils.containsScript(name, UnicodeScript.CYRILLIC)) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Created lazily and cached on the owner, so the cost is paid once and later
                    // features and tiles reuse it.
                    if (owner.transliterator == null) {
                      owner.transliterator = ViewUtils.latinTransliterator();
                    }
                    name = owner.transliterator.transliterate(name);
                  }
                  // Only names with Latin letters are rewritten. The name is split into words,
                  // each a maximal run of Latin code points plus any non-spacing marks after them;
                  // everything else, such as spaces, digits, hyphens or other scripts, is copied
                  // unchanged, so Ab-Cd yields the words Ab and Cd around a copied hyphen.
                  if (NameUtils.containsScript(name, UnicodeScript.LATIN)) {
                    final int end3 = name.length();
                    // Eight spare characters leave room for conversions that come out longer than
                    // their source.
                    final StringBuilder sb2 = new StringBuilder(end3 + 8);
                    for (int pos3 = 0; pos3 < end3; ) {
                      int cc = name.codePointAt(pos3);
                      if (UnicodeScript.of(cc) != UnicodeScript.LATIN) {
                        sb2.appendCodePoint(cc);
                        pos3 += Character.charCount(cc);
                        continue;
                      }
                      int pos4 = pos3;
                      while (true) {
                        pos4 += Character.charCount(cc);
                        if (pos4 == end3) {
                          break;
                        }
                        cc = name.codePointAt(pos4);
                        // Non-spacing marks stay inside the word so a decomposed accent is never
                        // split from its letter.
                        if (UnicodeScript.of(cc) != UnicodeScript.LATIN &&
                          Character.getType(cc) != Character.NON_SPACING_MARK) {
                          break;
                        }
                      }
                      final String word = name.substring(pos3, pos4);
                      String word2 = word.toLowerCase(turkish ? NameUtils.TR_LOCALE : Locale.ROOT);
                      word2 = Normalizer.normalize(word2, Normalizer.Form.NFC);
                      // Normalize unicode: remove accents.
                      if (!turkish) {
                        for (int p = 0; p < word2.length(); p++) {
                          if (word2.charAt(p) > 0x7F) {
                            word2 = Normalizer.normalize(word2, Normalizer.Form.NFKD);
                            final StringBuilder sb3 = new StringBuilder();
                            for (int p2 = 0; p2 < word2.length(); p2++) {
                              final char ch = word2.charAt(p2);
                              final int type = Character.getType(ch);
                              if (type == Character.NON_SPACING_MARK) {
                                continue;
                              }
                              switch (ch) {
                                // German
                                case 'ß': {
                                  sb3.append("ss");
                                  break;
                                }
                                case 'æ': {
                                  sb3.append("ae");
                                  break;
                                }
                                // Icelandic, Faroe
                                case 'ð': {
                                  sb3.append('d');
                                  break;
                                }
                                case 'ø': {
                                  sb3.append('o');
                                  break;
                                }
                                // Icelandic
                                case 'þ': {
                                  sb3.append("th");
                                  break;
                                }
                                case 'đ': {
                                  sb3.append('d');
                                  break;
                                }
                                // Turkish
                                case 'ı': {
                                  sb3.append('i');
                                  break;
                                }
                                // Polish
                                case 'ł': {
                                  sb3.append('l');
                                  break;
                                }
                                // French, English
                                case 'œ': {
                                  sb3.append("oe");
                                  break;
                                }
                                default: {
                                  sb3.append(ch);
                                }
                              }
                            }
                            word2 = sb3.toString();
                            // The whole word has been rebuilt once, so scanning for further
                            // non-ASCII characters would be pointless.
                            break;
                          }
                        }
                      }
                      String word3 = null;
                      // Look the word up in the sorted, tab-separated English pronunciation table.
                      if (english && !turkish) {
                        // The asset is loaded once per AssetSource with double-checked locking and
                        // then shared by every renderer using that source; a missing asset becomes
                        // an IllegalStateException that aborts the tile.
                        final AssetSource source = owner.owner;
                        byte[] data = source.data;
                        if (data == null) {
                          synchronized (source) {
                            if (source.data == null) {
                              try (DataInputStream dis = new DataInputStream(
                                source.assets.open("placenames/en.tsv"))) {
                                // dis.available() sizes the buffer, and readFully then fills it in
                                // one call.
                                final byte[] bytes = new byte[dis.available()];
                                dis.readFully(bytes);
                                source.data = bytes;
                              } catch (final IOException ex) {
                                throw new IllegalStateException("Missing pronunciation asset", ex);
                              }
                            }
                            data = source.data;
                          }
                        }
                        // Binary search over lines of the form word, tab, value, newline, sorted
                        // by word: each probe takes the midpoint, backs up to the start of that
                        // line and compares the word with the line's key character by character.
                        for (int lo = 0, hi = data.length; lo < hi; ) {
                          int p = (lo + hi) >>> 1;
                          while (p > lo && data[p - 1] != '\n') {
                            p--;
                          }
                          int p2 = p;
                          int k = 0;
                          while (k < word2.length() && data[p2] != '\t' && word2.charAt(k) == data[p2]) {
                            p2++;
                            k++;
                          }
                          final int cmp;
                          // cmp is 0 when word and key end together, negative when the word is a
                          // prefix of a longer key, positive when the key is a prefix of the word,
                          // else the difference of the first differing characters; word ab against
                          // key abc gives -1, so the search moves to earlier lines.
                          if (k == word2.length()) {
                            cmp = (data[p2] == '\t') ? 0 : -1;
                          } else if (data[p2] == '\t') {
                            cmp = 1;
                          } else {
                            cmp = word2.charAt(k) - data[p2];
                          }
                          // A smaller word continues among the lines before p; otherwise the line
                          // end is found, either to cut out the value on a match or to continue
                          // after this line.
                          if (cmp < 0) {
                            hi = p;
                          } else {
                            int lineEnd = p2;
                            while (lineEnd < data.length && data[lineEnd] != '\n') {
                              lineEnd++;
                            }
                            if (cmp == 0) {
                              // The value is the bytes between the tab and the newline or the end
                              // of data, decoded as UTF-8.
                              word3 = new String(data, p2 + 1, lineEnd - p2 - 1, StandardCharsets.UTF_8);
                              break;
                            }
                            lo = lineEnd + 1;
                          }
                        }
                      }
                      if (word3 == null) {
                        // Letter-by-letter transliteration.
                        final int p2End = word2.length();
                        final StringBuilder sb3 = new StringBuilder(p2End + 4);
                        int p2 = 0;
                        match:
                        while (p2 < p2End) {
                          // Under English rules the ENGLISH_SUFFIXES entries are tried at every
                          // position, not only at the word end, in array order; the first that
                          // starts here is replaced by the RUSSIAN_SUFFIXES entry at the same
                          // index, so the two arrays must stay parallel and in a useful order.
                          if (english && !turkish) {
                            for (int r = 0; r < NameUtils.ENGLISH_SUFFIXES.length; r++) {
                              if (word2.startsWith(NameUtils.ENGLISH_SUFFIXES[r], p2)) {
                                sb3.append(NameUtils.RUSSIAN_SUFFIXES[r]);
                                p2 += NameUtils.ENGLISH_SUFFIXES[r].length();
                                continue match;
                              }
                            }
                          }
                          final int next = p2 + 1;
                          final int ch1 = word2.charAt(p2);
                          final char ch2;
                          // The lookahead ch2 is '\0' at the last letter, which the rules below
                          // use to spot a word end.
                          if (next < p2End) {
                            ch2 = word2.charAt(next);
                          } else {
                            ch2 = '\0';
                          }
                          converted:
                          {
                            // Cases that break out of converted skip the generic table; a Turkish
                            // letter with no case here falls through to it.
                            if (turkish) {
                              switch (ch1) {
                                case 'c':
                                  sb3.append("\u0434\u0436");
                                  break converted;
                                case 'e':
                                  // next == 1 means the letter starts the word, which gets a
                                  // different form than later positions; the same test applies to
                                  // the o with diaeresis.
                                  sb3.append(next == 1 ? '\u044d' : '\u0435');
                                  break converted;
                                case 'j':
                                  sb3.append('\u0436');
                                  break converted;
                                case 'y':
                                  // y followed by a, u or e is replaced together with that vowel
                                  // by one letter, so p2 advances by 2; ya yields a single output
                                  // character.
                                  if (ch2 != 'a' && ch2 != 'u' && ch2 != 'e') {
                                    sb3.append('\u0439');
                                    break converted;
                                  }
                                  sb3.append(ch2 == 'a' ? '\u044f' : (ch2 == 'u' ? '\u044e' : '\u0435'));
                                  p2 += 2;
                                  continue match;
                                case '\u00e2':
                                  sb3.append('\u0430');
                                  break converted;
                                case '\u00e7':
                                  sb3.append('\u0447');
                                  break converted;
                                case '\u00ee':
                                  sb3.append('\u0438');
                                  break converted;
                                case '\u00f6':
                                  sb3.append(next == 1 ? '\u043e' : '\u0451');
                                  break converted;
                                case '\u00fb':
                                  sb3.append('\u0443');
                                  break converted;
                                case '\u00fc':
                                  sb3.append('\u044e');
                                  break converted;
                                case '\u011f':
                                  sb3.append('\u0433');
                                  break converted;
                                case '\u0131':
                                  sb3.append('\u044b');
                                  break converted;
                                case '\u015f':
                                  sb3.append('\u0448');
                                  break converted;
                                default:
                                  break;
                              }
                            } else if (english) {
                              // Silent final e.
                              if (ch1 == 'e' && ch2 == '\0' && next > 2) {
                                break converted;
                              }
                              // c before e, i or y gets its own letter; indexOf of '\0' is -1, so
                              // a final c falls through to the table.
                              if (ch1 == 'c' && "eiy".indexOf(ch2) >= 0) {
                                sb3.append('\u0441');
                                break converted;
                              }
                              // A y after the first letter gets its own letter; a leading y uses
                              // the table.
                              if (ch1 == 'y' && next != 1) {
                                sb3.append('\u0438');
                                break converted;
                              }
                            }
                            // Letters a to z index RUSSIAN_LETTERS from 0, so the table needs 26
                            // entries; any other character, including accented letters kept in
                            // Turkish words, is copied unchanged.
                            if (ch1 >= 'a' && ch1 <= 'z') {
                              sb3.append(NameUtils.RUSSIAN_LETTERS[ch1 - 'a']);
                            } else {
                              sb3.append((char) ch1);
                            }
                          }
                          p2 = next;
                        }
                        word3 = sb3.toString();
                      }
                      // The original word's case is reapplied: a fully upper-case word longer than
                      // one character becomes fully upper case, any other capitalised word gets
                      // only its first character capitalised, and lower-case words stay as
                      // converted; USA stays all capitals, Paris keeps only a capital P. An empty
                      // conversion adds nothing.
                      if (!word3.isEmpty()) {
                        final int cp1 = word.codePointAt(0);
                        if (Character.isUpperCase(cp1)) {
                          if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT))) {
                            sb2.append(word3.toUpperCase(Locale.ROOT));
                          } else {
                            sb2.append(Character.toUpperCase(word3.charAt(0)))
                              .append(word3, 1, word3.length());
                          }
                        } else {
                          sb2.append(word3);
                        }
                      }
                      pos3 = pos4;
                    }
                    name = sb2.toString();
                  }
                }
              }
            }
          }
        }

        // Per-feature reset of the shared builder; its tag list starts over with a layer tag
        // carrying the layer name.
        final b_2 tb = this.tileBuilder;
        tb.i();
        final F.i_2 tagList = tb.i;
        tagList.b = 0;
        tagList.a(new y.f_2("layer", layer.a));
        boolean defaultNameSet = false;
        String defaultName = name;
        // Tags are copied in source order; non-string values become text through String.valueOf,
        // so a null value becomes the text null.
        for (final Map.Entry<String, Object> entry : tags.entrySet()) {
          final String key = entry.getKey();
          final Object value = entry.getValue();
          final String value2;
          if (value instanceof String) {
            value2 = (String) value;
          } else {
            value2 = String.valueOf(value);
          }
          // Every key starting with name is dropped once a name was computed, leaving the computed
          // name as the only name tag; otherwise the bare name key supplies the default name.
          if (key.startsWith("name")) {
            if (name != null) {
              continue;
            }
            final int keyLen = key.length();
            if (keyLen == 4) {
              defaultName = value2;
            } else if (keyLen >= 7) {
              final String s = key.substring(5);
              if ("".equals(s)) {
                tagList.a(new y.f_2(value2));
                defaultNameSet = true;
              }
            }
          } else {
            tagList.a(new y.f_2(key, value2));
          }
        }
        // Adds the default name as a single-argument tag: the computed name when there is one,
        // else the value of the name key, else nothing.
        if (!defaultNameSet && defaultName != null) {
          // Set default name tag.
          tagList.a(new y.f_2(defaultName));
        }
        // If no tags are defined for the feature, skip it.
        if (tb.i.b == 0) {
          continue;
        }
        // The geometry type decides how coordinates enter the builder: each point part is preceded
        // by tb.e(2), each line part by tb.g(), and polygons go through appendPolygon; mapGeometry
        // creates n_2 for a lone point and l_2 for several.
        if (geom instanceof n_2) {
          tb.e(2);
          appendCoordinates(geom.o(), false);
        } else if (geom instanceof l_2) {
          final l_2 mp = (l_2) geom;
          // Each point of a multi-point becomes its own part, with its own tb.e(2) call.
          for (int k = 0; k < mp.d.length; k++) {
            tb.e(2);
            appendCoordinates(mp.d[k].o(), false);
          }
        } else if (geom instanceof h.i_2) {
          final h.i_2 line = (h.i_2) geom;
          tb.g();
          appendCoordinates(line.d.c, false);
        } else if (geom instanceof k_2) {
          final k_2 mls = (k_2) geom;
          for (int k = 0; k < mls.d.length; k++) {
            final h.i_2 ls = (h.i_2) mls.d[k];
            tb.g();
            appendCoordinates(ls.d.c, false);
          }
        } else if (geom instanceof o_2) {
          appendPolygon((o_2) geom);
        } else if (geom instanceof h.m_2) {
          final h.m_2 mp = (h.m_2) geom;
          for (int k = 0; k < mp.d.length; k++) {
            final o_2 poly = (o_2) mp.d[k];
            appendPolygon(poly);
          }
        } else {
          // Ignore: not supported currently.
          continue;
        }
        // target receives the same builder object for every feature, and the next iteration resets
        // it.
        this.target.processGeometry(tb);
      }
    }
  }

  /**
   * Converts a source {@link Layer layer} into an {@link e.a_2}, skipping features of unknown type.
   */
  private e.a_2 mapLayer(final Layer sourceLayer, final Z.b_2 ringClassifier) {
    // The layer's key and value tables are shared by all its features, whose tags refer to them by
    // index; the name and extent go into the result unchanged.
    final ProtocolStringList keysList = sourceLayer.getKeysList();
    final List<Value> valuesList = sourceLayer.getValuesList();
    final ArrayList<h.f_2> featureList = new ArrayList<>(sourceLayer.getFeaturesCount());
    final List<Feature> sourceFeatureList = sourceLayer.getFeaturesList();
    for (final Feature sourceFeature : sourceFeatureList) {
      final h.f_2 feature = mapFeature(sourceFeature, keysList, valuesList, ringClassifier);
      // mapFeature returns null when no geometry could be built, and such features are left out.
      if (feature != null) {
        featureList.add(feature);
      }
    }
    return new e.a_2(sourceLayer.getName(), featureList, sourceLayer.getExtent());
  }

  private h.f_2 mapFeature(final Feature feature, final ProtocolStringList keysList, final List<Value> valuesList,
    final Z.b_2 ringClassifier) {
    // Returns null when mapGeometry yields nothing; otherwise the tags are attached in source
    // order to the geometry's c field, which renderTile later reads.
    final h.f_2 geometry = mapGeometry(feature, ringClassifier);
    if (geometry == null) {
      return null;
    }
    final List<Integer> oldTags = feature.getTagsList();
    final LinkedHashMap<String, Object> tags = new LinkedHashMap<>((oldTags.size() + 1) / 2);
    // Tags come as key index and value index pairs; an odd trailing index is ignored because the
    // loop stops one short of the end, and pairs with an out-of-range index are skipped. A
    // repeated key keeps its first position but takes the later value.
    for (int k = 0; k < oldTags.size() - 1; k += 2) {
      final int keyIndex = oldTags.get(k);
      final int valueIndex = oldTags.get(k + 1);
      if (keyIndex >= 0 && keyIndex < keysList.size() && valueIndex >= 0 && valueIndex < valuesList.size()) {
        final String key = keysList.get(keyIndex);
        final Value v2 = valuesList.get(valueIndex);
        final Object value;
        // Only the first set field counts, checked in this order; int, sint and uint all become
        // Long, and a value with no field set is stored as null.
        if (v2.hasDoubleValue()) {
          value = Double.valueOf(v2.getDoubleValue());
        } else if (v2.hasFloatValue()) {
          value = Float.valueOf(v2.getFloatValue());
        } else if (v2.hasIntValue()) {
          value = Long.valueOf(v2.getIntValue());
        } else if (v2.hasBoolValue()) {
          value = Boolean.valueOf(v2.getBoolValue());
        } else if (v2.hasStringValue()) {
          value = v2.getStringValue();
        } else if (v2.hasSintValue()) {
          value = Long.valueOf(v2.getSintValue());
        } else if (v2.hasUintValue()) {
          value = Long.valueOf(v2.getUintValue());
        } else {
          value = null;
        }
        tags.put(key, value);
      }
    }
    geometry.c = tags;
    return geometry;
  }

  private h.f_2 mapGeometry(final Feature feature, final Z.b_2 ringClassifier) {
    // Each command header holds the command in its low bits and the repeat count in header >> 3;
    // each coordinate parameter goes through Z.f_2.f and is added to a running position, so points
    // are cumulative. Returns null for UNKNOWN type or no commands.
    final GeomType geometryType = feature.getType();
    if (geometryType == GeomType.UNKNOWN) {
      return null;
    }
    final List<Integer> commands = feature.getGeometryList();
    h.f_2 geom = null;
    switch (geometryType) {
      case POINT: {
        if (!commands.isEmpty()) {
          // The first command must be a MoveTo command.
          final int first = commands.get(0);
          final int len = first >> 3;
          // The MoveTo command must be followed by one or more ParameterIntegers.
          if (GeomCmdHdr.getCmd(first) != GeomCmd.MoveTo || len < 1 || ((1 + len * 2) > commands.size())) {
            break;
          }
          // Every one of the len slots gets a fresh entry from Z.f_2.e(2, 0) before d writes
          // values into it.
          final i.a_2 multiPoint = new i.a_2();
          multiPoint.a = 3;
          multiPoint.b = 0;
          multiPoint.c = new h.a_2[len];
          multiPoint.a = 2;
          for (int k = 0; k < len; k++) {
            multiPoint.c[k] = Z.f_2.e(2, 0);
          }
          double x = 0;
          double y = 0;
          int pos = 1;
          int count = 0;
          // Reads x, y pairs until fewer than two integers remain.
          while (pos < (commands.size() - 1)) {
            x += Z.f_2.f(commands.get(pos++));
            y += Z.f_2.f(commands.get(pos++));
            multiPoint.d(count, 0, x);
            multiPoint.d(count, 1, y);
            count++;
          }
          final h.a_2[] coords = multiPoint.c;
          // One point becomes an n_2; several are each copied into their own n_2 and gathered in
          // an l_2.
          if (coords.length == 1) {
            geom = new n_2(multiPoint, geometryFactory);
          } else {
            final int dimension = multiPoint.a;
            final n_2[] points = new n_2[coords.length];
            for (int k = 0; k < coords.length; k++) {
              final int dimensionOffset = multiPoint.b;
              final int dimension2 = dimension - dimensionOffset;
              final int dimensionOffset2 = (dimensionOffset > 1) ? 1 : dimensionOffset;
              // dimension3 is the remaining count clamped to 2..3 plus an offset of at most 1;
              // with a = 2 and b = 0 it is 2, so both stored values of each point are copied.
              int dimension3 =
                ((dimension2 > 3)
                  ? 3
                  : ((dimension2 < 2)
                  ? 2
                  : dimension2));
              dimension3 += dimensionOffset2;
              final i.a_2 point = new i.a_2();
              point.c = new h.a_2[1];
              point.a = dimension3;
              point.b = dimensionOffset2;
              point.c[0] = Z.f_2.e(dimension3, dimensionOffset2);
              final int minDim = Math.min(dimension, dimension3);
              for (int n = 0; n < minDim; n++) {
                point.d(0, n, multiPoint.c(k, n));
              }
              points[k] = new n_2(point, geometryFactory);
            }
            geom = new l_2(points, geometryFactory);
          }
        }
        break;
      }
      case LINESTRING: {
        if (!commands.isEmpty()) {
          final List<h.i_2> lineStrings = new ArrayList<>(1);
          int pos3 = 0;
          double x3 = 0;
          double y3 = 0;
          // A line part needs at least 6 integers: MoveTo header, one pair, LineTo header and at
          // least one pair. The loop stops once fewer remain or at the first malformed header,
          // keeping parts parsed so far.
          while (pos3 <= (commands.size() - 6)) {
            // The first command must be a MoveTo command.
            final int commandInteger3 = commands.get(pos3);
            if ((GeomCmdHdr.getCmd(commandInteger3) != GeomCmd.MoveTo) || ((commandInteger3 >> 3) != 1)) {
              break;
            }
            // x3 and y3 carry over between parts, so each part's MoveTo is relative to the
            // previous part's last point.
            x3 += Z.f_2.f(commands.get(pos3 + 1));
            y3 += Z.f_2.f(commands.get(pos3 + 2));
            final int commandInteger6 = commands.get(pos3 + 3);
            pos3 += 4;
            final int len2 = commandInteger6 >> 3;
            if ((GeomCmdHdr.getCmd(commandInteger6) != GeomCmd.LineTo)
              || (len2 < 1)
              || ((pos3 + (len2 * 2)) > commands.size())) {
              break;
            }
            // The MoveTo point plus one slot per LineTo point: a LineTo count of 3 gives 4 points.
            final int size = len2 + 1;
            final i.a_2 multiPoint2 = new i.a_2();
            multiPoint2.a = 3;
            multiPoint2.b = 0;
            multiPoint2.c = new h.a_2[size];
            multiPoint2.a = 2;
            for (int k = 0; k < size; k++) {
              multiPoint2.c[k] = Z.f_2.e(2, 0);
            }
            multiPoint2.d(0, 0, x3);
            multiPoint2.d(0, 1, y3);
            int n = 0;
            while (n < len2) {
              x3 += Z.f_2.f(commands.get(pos3++));
              y3 += Z.f_2.f(commands.get(pos3++));
              n++;
              multiPoint2.d(n, 0, x3);
              multiPoint2.d(n, 1, y3);
            }
            lineStrings.add(new h.i_2(multiPoint2, geometryFactory));
          }
          // A single part becomes a plain line; several become a k_2 holding them all.
          if (lineStrings.size() == 1) {
            geom = lineStrings.get(0);
          } else {
            geom = new k_2(lineStrings.toArray(new h.i_2[lineStrings.size()]),
                geometryFactory);
          }
        }
        break;
      }
      case POLYGON: {
        if (!commands.isEmpty()) {
          final List<j> rings = new ArrayList<>(1);
          int pos4 = 0;
          double x4 = 0;
          double y4 = 0;
          // A ring needs at least 9 integers: MoveTo header and pair, LineTo header with at least
          // two pairs, and a ClosePath header.
          while (pos4 <= commands.size() - 9) {
            // The first command must be a MoveTo command.
            final int commandInteger7 = commands.get(pos4);
            if (GeomCmdHdr.getCmd(commandInteger7) != GeomCmd.MoveTo
              || (commandInteger7 >> 3) != 1) {
              break;
            }
            x4 += Z.f_2.f(commands.get(pos4 + 1));
            y4 += Z.f_2.f(commands.get(pos4 + 2));
            final int commandInteger10 = commands.get(pos4 + 3);
            pos4 += 4;
            final int len3 = commandInteger10 >> 3;
            // Two LineTo points plus the start give three distinct vertices; the + 1 reserves room
            // for the ClosePath header after the pairs.
            if (GeomCmdHdr.getCmd(commandInteger10) != GeomCmd.LineTo
              || len3 < 2
              || (len3 * 2 + pos4 + 1) > commands.size()) {
              break;
            }
            // Room for the MoveTo point, len3 LineTo points and a copy of the first point; a count
            // of 2 gives 4 slots.
            final int size = len3 + 2;
            final i.a_2 multiPoint3 = new i.a_2();
            multiPoint3.a = 3;
            multiPoint3.b = 0;
            multiPoint3.c = new h.a_2[size];
            multiPoint3.a = 2;
            for (int k = 0; k < size; k++) {
              multiPoint3.c[k] = Z.f_2.e(2, 0);
            }
            multiPoint3.d(0, 0, x4);
            multiPoint3.d(0, 1, y4);
            int n2 = 0;
            while (n2 < len3) {
              x4 += Z.f_2.f(commands.get(pos4++));
              y4 += Z.f_2.f(commands.get(pos4++));
              n2++;
              multiPoint3.d(n2, 0, x4);
              multiPoint3.d(n2, 1, y4);
            }
            final int commandInteger11 = commands.get(pos4++);
            // A ring not followed by a single ClosePath is dropped and parsing stops, keeping
            // earlier rings.
            if (GeomCmdHdr.getCmd(commandInteger11) != GeomCmd.ClosePath
              || (commandInteger11 >> 3) != 1) {
              break;
            }
            // The last slot repeats the first point, closing the ring; appendCoordinates relies on
            // this when it leaves out the last point of polygon rings.
            multiPoint3.d(multiPoint3.c.length - 1, 0, multiPoint3.c(0, 0));
            multiPoint3.d(multiPoint3.c.length - 1, 1, multiPoint3.c(0, 1));

            rings.add(new j(multiPoint3, geometryFactory));
          }
          // ringClassifier.g groups the closed rings into polygons; none leaves the result null,
          // one becomes the geometry and several become an h.m_2.
          final ArrayList<o_2> polygons = (ArrayList<o_2>) ringClassifier.g(rings, geometryFactory);
          if (polygons.size() < 1) {
            break;
          } else if (polygons.size() == 1) {
            geom = polygons.get(0);
            break;
          }
          final o_2[] polygonArray = polygons.toArray(new o_2[polygons.size()]);
          geom = new h.m_2(polygonArray, geometryFactory);
        }
        break;
      }
      default: {
        // Logs an error for any other type and returns null. When the system property
        // slf4j.detectLoggerNameMismatch is true, it first finds the calling class two stack
        // frames above Z.f_2 and warns if that class does not match d.a_2, whose name the logger
        // was created with.
        final Logger logger = LoggerFactory.getLogger(d.a_2.class.getName());
        if (Util.safeGetBooleanSystemProperty("slf4j.detectLoggerNameMismatch")) {
          Z.e_2 securityManager = Z.f_2.a_3;
          // Creation is tried once: b is set even when the constructor throws SecurityException,
          // so after a failure a_3 stays null and no caller is looked up.
          if (securityManager == null && !Z.f_2.b) {
            try {
              securityManager = new Z.e_2();
            } catch (final SecurityException ignored) {
            }
            Z.f_2.a_3 = securityManager;
            Z.f_2.b = true;
          }
          Class<?> caller = null;
          if (securityManager != null) {
            final Class<?>[] classContext = securityManager.getClassContext();
            final String utilName = Z.f_2.class.getName();
            int k = 0;
            while (k < classContext.length && !utilName.equals(classContext[k].getName())) {
              k++;
            }
            // Throws when Z.f_2 is missing from the stack or has fewer than two frames above it.
            if (k >= classContext.length || k + 2 >= classContext.length) {
              throw new IllegalStateException("Failed to find org.slf4j.helpers.Util or its caller in the stack; this should not happen");
            }
            caller = classContext[k + 2];
          }
          if (caller != null && !caller.isAssignableFrom(d.a_2.class)) {
            Z.f_2.v("Detected logger name mismatch. Given name: \"" + logger.getName()
                + "\"; computed name: \"" + caller.getName() + "\".");
            Z.f_2.v("See http://www.slf4j.org/codes.html#loggerNameMismatch for an explanation");
          }
        }
        logger.error("readGeometry(): Unhandled geometry type [{}]", geometryType);
        break;
      }
    }

    return geom;
  }

  public final void appendCoordinates(final h.a_2[] coords, final boolean polygon) {
    // Divides each coordinate by scale and passes it to tileBuilder.a; with polygon true the last
    // coordinate is left out because rings from mapGeometry end with a copy of their first point,
    // so a closed four-point ring sends three points.
    final float scale = this.scale;
    for (int i = 0, j = polygon ? (coords.length - 1) : coords.length; i < j; i++) {
      final float x = ((float) coords[i].a) / scale;
      final float y = ((float) coords[i].b) / scale;
      tileBuilder.a(x, y);
    }
  }

  public final void appendPolygon(final o_2 poly) {
    // Calls tileBuilder.h() once, then sends the exterior ring and every interior ring, each
    // interior one preceded by tileBuilder.f(), all without their closing point.
    tileBuilder.h();
    int n = 0;
    final h.i_2 exteriorRing = poly.d;
    final j[] interiorRings = poly.e;
    appendCoordinates(exteriorRing.d.c, true);
    while (n < interiorRings.length) {
      tileBuilder.f();
      appendCoordinates(interiorRings[n].d.c, true);
      n++;
    }
  }
}

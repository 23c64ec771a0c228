/*
 * Holds one loaded file's name, values, known values and merge cells.
 */
import java.util.Vector;

class DataSet
{
  String name;
  Vector numbers;
  Vector strings;
  Vector known;
}

/*
 * Binds a JSON object to a Person, prints its name, then turns the Person back into JSON and
 * prints it indented by two spaces.
 */
import fr.bribelor.json.JSON;

public class Example {

    public static class Person {
        public String name;
        public int age;
        public String[] tags;
    }

    public static void main(String[] args) {
        Person person = (Person) JSON.fromJSON("{\"name\":\"Ada\",\"age\":36,\"tags\":[\"math\"]}", Person.class);
        System.out.println(person.name);
        System.out.println(JSON.prettyPrint(JSON.toJSON(person), "  "));
    }
}

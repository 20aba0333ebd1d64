package meltanex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LoginSmokeTest {
    @Test
    void teacherLogsIn() throws Exception {
        ServerFixture.start();
        ServerFixture.addUser("t1", "teacher");
        try (TestClient c = new TestClient()) {
            Map<String, Object> answer = c.login("t1", "teacher");
            assertEquals("approved", answer.get("answer"));
        }
    }
}

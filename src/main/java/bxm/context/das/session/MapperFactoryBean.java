package bxm.context.das.session;

public class MapperFactoryBean {
}

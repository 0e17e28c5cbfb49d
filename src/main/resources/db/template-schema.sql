-- sql 模板：id 为 namespace.id，xml 为 mapper 中的语句，例如
-- <select id="findById" resultType="map">select * from person where id = #{p.id}</select>
create table if not exists sql_template
(
    id  varchar(255) not null primary key,
    xml text         not null
);

-- 错误提示：id 为 sql 标识（namespace.id）或唯一键名称
create table if not exists err_msg
(
    id  varchar(255) not null primary key,
    msg text         not null
);
